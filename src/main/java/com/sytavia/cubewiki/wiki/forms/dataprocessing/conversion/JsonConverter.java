/*
 * Converts a form data model to a JSON array of item objects and back, using only static methods.
 * Decoding casts the parsed input and dispatches each object on whether it has a "rows" key,
 * recursing into table cells. Encoding dispatches on the item's runtime class and writes rows in
 * their sorted order. Both directions reject items whose name is null or empty, and decoded items
 * reach the model only through its name-keyed constructor.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.conversion;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.FormDataModel;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.TableItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JsonConverter {

    private JsonConverter() {

    }


    /**
     * Any object carrying this key is decoded as a table, whatever else it contains.
     */
    private static final String TABLEROWS = "rows";
    private static final String NAME = "name";
    private static final String VALUES = "values";

    /**
     * The input must be a JSON array of objects; any other shape fails with a cast exception, not
     * ConversionException. Items are keyed by name in the model, so a later item with the same
     * name replaces an earlier one.
     */
    public static FormDataModel toFormDataModel(String json) throws ConversionException {
        List<Item> items= new ArrayList<Item>();
        for(Object current : (JSONArray) JSONValue.parse(json)) {
            items.add(decodeItem((JSONObject) current));
        }
        return new FormDataModel(items);
    }

    private static Item decodeItem(JSONObject jsonObject) throws ConversionException {
        if(jsonObject.containsKey(TABLEROWS)) {
            return decodeTableItem(jsonObject);
        } else {
            return decodeDefaultItem(jsonObject);
        }
    }

    private static DefaultItem decodeDefaultItem(JSONObject jsonObject) throws ConversionException {
        String name = (String) jsonObject.get(NAME);
        JSONArray values = (JSONArray) jsonObject.get(VALUES);
        // A missing or empty name is rejected, while a missing "values" array gives an item with
        // no values.
        if(name==null || name.isEmpty()) throw new ConversionException();
        if(values==null) values = new JSONArray();
        String[] val = new String[values.size()];
        for(int i = 0 ; i<values.size();i++) {
            // Non-string values are kept as their toString text, so a JSON number 5 becomes "5".
            val[i] = values.get(i).toString();
        }
        return new DefaultItem(name, val);
    }

    private static TableItem decodeTableItem(JSONObject jsonObject) throws ConversionException {
        // The table name is taken as read, with no null or empty check on this side.
        TableItem result = new TableItem((String) jsonObject.get(NAME));
        JSONArray rows = (JSONArray) jsonObject.get(TABLEROWS);
        // Row keys are positions in the "rows" array, counted from 0.
        int currentRowIndex = 0;
        for(Object row : rows) {

            JSONArray currentRow = (JSONArray) row;
            for(Object cell : currentRow) {
                JSONObject currentCell = (JSONObject) cell;
                // Cells go back through decodeItem, so a cell may itself be a table. A later cell
                // with the same name in a row replaces the earlier one but keeps its place.
                result.addItem(currentRowIndex, decodeItem(currentCell));
            }
            currentRowIndex++;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static String toJson(FormDataModel fdm) throws ConversionException {
        JSONArray result = new JSONArray();
        for(Item i : fdm.getItems()) {
            result.add(encodeItem(i));
        }
        return result.toString();
    }

    private static JSONObject encodeItem(Item item) throws ConversionException {
        if(item instanceof DefaultItem) return encodeDefaultItem((DefaultItem) item);
        if(item instanceof TableItem) return encodeTableItem((TableItem) item);
        // An Item of any other subclass cannot be encoded.
        throw new ConversionException();
    }

    @SuppressWarnings("unchecked")
    private static JSONObject encodeDefaultItem(DefaultItem item) throws ConversionException {
        if(item.getName()==null||item.getName().isEmpty()) throw new ConversionException();
        JSONObject result = new JSONObject();
        result.put(NAME, item.getName());

        JSONArray values = new JSONArray();
        // getValues is never null, because the DefaultItem constructor turns null into an empty
        // array.
        values.addAll(Arrays.asList(item.getValues()));
        result.put(VALUES, values);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject encodeTableItem(TableItem item) throws ConversionException {
        if(item.getName()==null||item.getName().isEmpty()||item.getRows()==null) throw new ConversionException();
        JSONObject result = new JSONObject();
        result.put(NAME, item.getName());
        JSONArray rows = new JSONArray();

        // Rows are written in ascending key order, but the keys themselves are dropped. Rows keyed
        // 3 and 7 therefore come back as 0 and 1 after a round trip.
        for (TableItem.TableItemRow row : item.getRows() ) {
            JSONArray jsonRow = new JSONArray();
            for(Item i : row.getItems()) {
                jsonRow.add(encodeItem(i));
            }
            rows.add(jsonRow);
        }
        result.put(TABLEROWS, rows);
        return result;
    }

}

package com.sytavia.cubewiki.wiki.forms.dataprocessing.model;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to interpret raw form data to convenient objects
 *
 */
public class FormDataInterpreter {
    /**
     * Keys without this prefix are skipped, and the prefix is removed from item names.
     */
    private static final String NAMEPREFIX = "wf_";

    /**
     * Returns a FormDataModel that contains the items.
     * Only entries whose names start with "wf_" are used.
     * Table data is identified by names containing
     * ":" as the separator between the table name and the column name
     * and "#" as the separator before the row index.
     * Each table row must at least contain ONE field.
     */
    public static FormDataModel interpret(Map<String, String[]> formData) {
        TreeMap<String, Item> items = new TreeMap<String, Item>();

        for (Map.Entry<String, String[]> entry : formData.entrySet()) {
            if (!entry.getKey().startsWith(NAMEPREFIX)) continue;
            String rawName = entry.getKey().substring(NAMEPREFIX.length());
            String parentName = null;
            int order = -1;
            // A key is a table cell only if it has both ":" and "#"; for example "wf_t:col#2"
            // becomes column "col" in row 2 of table "t".
            if (rawName.contains(":") && rawName.contains("#")) {
                parentName = StringUtils.substringBefore(rawName, ":");
                // A non-numeric row suffix throws NumberFormatException and aborts the whole
                // interpretation.
                order = Integer.parseInt(StringUtils.substringAfterLast(rawName, "#"));
                rawName = StringUtils.substringBetween(rawName, ":", "#");
            }
            TableItem parentItem;
            Item result = new DefaultItem(rawName, entry.getValue());

            if (parentName != null) {
                if (items.containsKey(parentName)) {
                    // Happens when a plain field and a table share a name and the plain field is
                    // seen first.
                    if (!(items.get(parentName) instanceof TableItem)) throw new RuntimeException("Item with name '" + parentName + "' should be a table, but isn't");
                    parentItem = (TableItem) items.get(parentName);
                } else {
                    parentItem = new TableItem(parentName);
                    items.put(parentName, parentItem);
                }
                parentItem.addItem(order, result);
            } else {
                // If a table of the same name already exists, the plain field replaces it
                // silently.
                items.put(rawName, result);
            }
        }
        // The TreeMap is handed over directly, so items stay sorted by name.
        return new FormDataModel(items);
    }

}

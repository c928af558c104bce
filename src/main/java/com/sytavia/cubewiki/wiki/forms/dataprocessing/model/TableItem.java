/*
 * Groups named form items into rows under one table name. Rows are kept by an integer order key
 * and are created the first time an item is added under that key. All readers walk the rows in
 * ascending key order.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.model;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TableItem extends Item {

    /**
     * Sorted by key, so row order depends only on the keys, not on insertion order: adding under 5
     * and then under 2 yields rows [2, 5].
     */
    private SortedMap<Integer, TableItemRow> rows;

    public TableItem(String name) {
        this.name = name;
        rows = new TreeMap<Integer, TableItemRow>();
    }

    public void addItem(int order, Item item) {
        TableItemRow row;
        if(rows.containsKey(order)){
            row = rows.get(order);
        } else {
            row = new TableItemRow();
            rows.put(order, row);
        }
        row.addItem(item);
    }

    public TableItemRow[] getRows() {
        // Returns a fresh array in ascending key order, empty for a table without rows.
        return rows.values().toArray(new TableItemRow[rows.size()]);
    }

    public int rowCount() {
        return rows.size();
    }

    /**
     * Gives exactly one entry per row, in row order, with null where a row has no item of that
     * name.
     */
    public Item[] itemsByName(String name) {
        Item[] result = new Item[rows.size()];
        int i = 0;
        for(TableItemRow row : rows.values()) {
            result[i++] = row.getItemByName(name);
        }
        return result;
    }

    public class TableItemRow {

        private Map<String, Item> items = new LinkedHashMap<String, Item>();

        public Collection<Item> getItems() {
            return Collections.unmodifiableCollection(items.values());
        }


        /**
         * Private, so only the enclosing TableItem can fill rows. A second item with the same name
         * overwrites the first.
         */
        private void addItem(Item item) {
            items.put(item.getName(),item);
        }

        public Item getItemByName(String name) {
            return items.get(name);
        }
    }
}

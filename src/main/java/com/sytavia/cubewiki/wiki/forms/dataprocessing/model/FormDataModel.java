package com.sytavia.cubewiki.wiki.forms.dataprocessing.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class FormDataModel {

    private Map<String,Item> items;

    /**
     * The map is kept as given, so its iteration order becomes the output order.
     */
    FormDataModel(Map<String,Item> items) {
        this.items = items;
    }

    /**
     * Basic Constructor
     * @param items Inserts items into map.
     *              If two items on the same level have the same name,
     *              e.g. two items named "test", only one of them will survive
     *              in the resulting map.
     */
    public FormDataModel(Collection<Item> items) {
        this.items = new TreeMap<String, Item>(); //Treemap guarantees an equal order each time the fdm is marshalled
        for(Item i : items) {
            // Later items overwrite earlier ones with the same name, and a null name throws in the
            // TreeMap.
            this.items.put(i.getName(), i);
        }
    }

    /**
     * Returns a list of items.
     * @return An immutable Collection of Items.
     */
    public Collection<Item> getItems() {
        // A read-only view, so later changes to the map show through it.
        return Collections.unmodifiableCollection(items.values());
    }


    public Item getItemByName(String name) {
        return items.get(name);
    }

    public boolean containsName(String name) {
        return items.containsKey(name);
    }

}

package com.sytavia.cubewiki.wiki.forms.dataprocessing.model;

/**
 * Contains values for the item.
 *
 */
public class DefaultItem extends Item {

    /**
     * Never null after construction.
     */
    private String[] values;

    /**
     * Regular constructor
     * @param itemname Cannot be null or empty.
     * @param values May be null (treated as empty) / can be empty (e.g. if a checkbox is not ticked at all.)
     */
    public DefaultItem(String itemname, String[] values) {
        // The name is stored without the null or empty check the Javadoc asks for.
        this.name = itemname;
        if(values!=null) {
            // The caller's array is kept as is, so later changes to it show through getValues.
            this.values = values;
        } else {
            this.values = new String[0];
        }
    }
    public String[] getValues() {
        return values;
    }

}

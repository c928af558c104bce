/*
 * Abstract base for form items; subclasses set the protected name.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.model;

public abstract class Item {

    protected String name;

    public String getName() {
        return name;
    }

}

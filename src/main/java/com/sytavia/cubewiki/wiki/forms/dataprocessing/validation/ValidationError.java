/*
 * Describes one validation failure by its type and message, with an optional offending value. The
 * item name, table name and table line are filled in later by the validators.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.validation;

public class ValidationError {

    private ValidationErrorType errorType;
    private String message;
    private String itemName;
    private String invalidValue;
    private String tableName;
    /**
     * Stays 0 outside tables, and 0 is also the first row, so tableName (null outside tables)
     * tells the two apart.
     */
    private int tableLine;

    public ValidationError(ValidationErrorType type) {
        this.errorType = type;
        // Starts with the type's default message; setMessage can replace it.
        this.message = type.getDefaultMessage();
    }

    public ValidationError(ValidationErrorType type, String invalidValue) {
        this(type);
        // When built without an invalid value, getInvalidValue returns null.
        this.invalidValue = invalidValue;
    }

    public ValidationErrorType getErrorType() {
        return errorType;
    }

    public String getItemName() {
        return itemName;
    }

    public String getMessage() {
        return message;
    }

    public String getInvalidValue() {
        return invalidValue;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableLine(int tableLine) {
        this.tableLine = tableLine;
    }

    public int getTableLine() {
        return tableLine;
    }

}

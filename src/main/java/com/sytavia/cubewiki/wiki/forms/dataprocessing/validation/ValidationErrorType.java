/*
 * Lists the kinds of validation failure, each with the default message that a new ValidationError
 * copies.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.validation;

public enum ValidationErrorType {
    PATTERN_MISMATCH("pattern matching failed"),
    MISSING_VALUE("value must not be empty"),
    OVERSIZED_LENGTH("length of value is too long"),
    TOO_MANY_VALUES("there are too many values"),
    UNEXPECTED_VALUE("value is not in the option list"),
    NAME_NOT_FOUND("could not find item's name in related form"),
    NOT_A_NUMBER("value is not a number, but should"),
    VALUE_OUT_OF_BOUNDS("value is either too large or too small"),
    WRONG_FORMAT("value's format is invalid");

    private String defMessage;

    /**
     * The message is fixed per constant; each error may override it afterwards.
     */
    private ValidationErrorType(String defMessage){
        this.defMessage = defMessage;
    }

    public String getDefaultMessage() {
        return defMessage;
    }
}

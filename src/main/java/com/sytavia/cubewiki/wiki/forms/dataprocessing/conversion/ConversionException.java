/*
 * Checked exception, thrown without a message, when JsonConverter cannot encode or decode a form
 * item.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.conversion;

public class ConversionException extends Exception {

    private static final long serialVersionUID = -7603299481039089947L;
}

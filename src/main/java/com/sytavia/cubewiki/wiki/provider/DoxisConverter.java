/*
 * Static helpers that read one value from a descriptor of a blueline information object, either as
 * text or as a date, and parse "yyyyMMdd" strings into dates. The IDocument overloads cast the
 * document and delegate to the IInformationObject overloads, so both share the same null handling.
 * A null descriptor, a null object, or a descriptor the object does not carry yields null instead
 * of an exception.
 */
package com.sytavia.cubewiki.wiki.provider;

import com.sytavia.blueline.IDateValue;
import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IInformationObject;
import com.sytavia.blueline.IValueDescriptor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Stellt Hilfsfunktionen für Bereiche mit Konvertierung von Objekten innerhalb der Webapp bereit
 * 
 */

public class DoxisConverter {

    /**
     * Only static members are offered, so no instance is ever needed.
     */
    private DoxisConverter() {

        // Verhindert Instanziierung
    }

    /**
     * @return Value from Descriptor <code>String</code>.
     */

    public static String getDescriptorValue(IDescriptor desc, IDocument doc) {

        // Casting to IInformationObject picks the general overload, so documents follow the same
        // null rules.
        return getDescriptorValue(desc, (IInformationObject) doc);
    }
    
    /**
     * @return Value from Descriptor <code>String</code>.
     */

    public static String getDescriptorValue(IDescriptor desc, IInformationObject informationObject) {

        IValueDescriptor valueDesc;

        // Missing input yields null rather than an exception, so callers must check the result.
        if(desc == null || informationObject == null)
            return null;

        valueDesc = informationObject.getDescriptor(desc);

        // A multi-value type of 0 is handled as a single value and only the first string is
        // returned.
        if(valueDesc != null && valueDesc.getMultiValueType() == 0) {
            return valueDesc.getStringValues()[0];

        } else {
        	
            // Any other multi-value type joins every string with ", ", so {"A","B"} becomes "A,
            // B".
            if(valueDesc != null) {

                // Create comma seperated list in case of multi-value
                return StringUtils.join(valueDesc.getStringValues(), ", ");

            } else
                return null;
        }
    }
    
    /**
     * @return Value from Descriptor <code>Date</code>.
     */

    public static Date getDateDescriptorValue(IDescriptor desc, IDocument doc) {

        return getDateDescriptorValue(desc, (IInformationObject) doc);
    }
    
    /**
     * @return Value from Descriptor <code>Date</code>.
     */

    public static Date getDateDescriptorValue(IDescriptor desc, IInformationObject informationObject) {

        IValueDescriptor valueDesc;

        if(desc == null || informationObject == null)
            return null;

        valueDesc = informationObject.getDescriptor(desc);

        // Only the first value is inspected; if it is not an IDateValue, null is returned and no
        // conversion is tried.
        if(valueDesc != null && valueDesc.getValues()[0] instanceof IDateValue) {
            return ((IDateValue)valueDesc.getValues()[0]).getValue();

        } else {

            return null;
        }
    }
    
    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    public static Date getDateFromString(String src) {
    	
    	try {
    		// Parses in the default time zone, so "20050101" gives midnight on 1 January 2005
    		// local time.
    		return new SimpleDateFormat("yyyyMMdd").parse(src); 
    	    
    	} catch(ParseException e) {
    		// Text that cannot be parsed gives null, not an exception.
    		return null;
    	}
    }
}

/*
 * Stand-in for the document server's client API: one value of a descriptor (string, long or date).
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sytavia.blueline.IDateValue;
import com.sytavia.blueline.ILongValue;
import com.sytavia.blueline.IStringValue;

public class Value implements IStringValue, ILongValue, IDateValue {
	private static final String DATE_FORMAT = "yyyyMMddHHmmss";

	private Object value;

	Value(Object value) {
		this.value = value;
	}

	/** A value of a descriptor type made from its string form (dates as yyyyMMdd[HHmmss]). */
	static Value parse(int type, String s) {
		if (s == null) {
			return new Value(null);
		}
		if (type == Descriptor.TYPE_LONG) {
			try {
				return new Value(Long.valueOf(s.trim()));
			} catch (NumberFormatException e) {
				return new Value(s);
			}
		}
		if (type == Descriptor.TYPE_DATE) {
			String t = s.trim();
			try {
				return new Value(new SimpleDateFormat(t.length() > 8 ? DATE_FORMAT : "yyyyMMdd").parse(t));
			} catch (ParseException e) {
				return new Value(s);
			}
		}
		return new Value(s);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValue(long value) {
		this.value = Long.valueOf(value);
	}

	public Date getValue() {
		return value instanceof Date ? (Date) value : null;
	}

	Object raw() {
		return value;
	}

	public String getStringRepresentation() {
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		}
		return value == null ? null : value.toString();
	}
}

/*
 * Stand-in for the document server's client API: a descriptor (attribute) from the server's metadata.
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDescriptorFormat;
import com.sytavia.blueline.ISession;

public class Descriptor implements IDescriptor, IDescriptorFormat {
	public static final int TYPE_LONG = 3;
	public static final int TYPE_DATE = 6;

	final String id;
	final String name;
	final String displayString;
	final int type;
	final int length;
	final boolean multiValue;
	final boolean fulltext;
	final String shortName;
	final String queryLiteral;
	final boolean internal;

	Descriptor(String id, String name, String displayString, int type, int length, boolean multiValue, boolean fulltext,
			String shortName, String queryLiteral, boolean internal) {
		this.id = id;
		this.name = name;
		this.displayString = displayString;
		this.type = type;
		this.length = length;
		this.multiValue = multiValue;
		this.fulltext = fulltext;
		this.shortName = shortName;
		this.queryLiteral = queryLiteral;
		this.internal = internal;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayString(ISession session) {
		return displayString;
	}

	public int getDescriptorType() {
		return type;
	}

	public IDescriptorFormat getDescriptorFormat() {
		return this;
	}

	public int getValueType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public short getMultiValueType() {
		return multiValue ? (short) 1 : (short) 0;
	}

	public boolean isFulltextReferenz() {
		return fulltext;
	}

	public String getQueryLiteral() {
		return queryLiteral;
	}

	/** Whether a token of an expression or search statement names this descriptor. */
	boolean isNamedBy(String token) {
		return token.equalsIgnoreCase(queryLiteral) || token.equalsIgnoreCase(shortName) || token.equalsIgnoreCase(displayString)
				|| token.equalsIgnoreCase(name) || token.equalsIgnoreCase(id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Descriptor && ((Descriptor) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return queryLiteral;
	}
}

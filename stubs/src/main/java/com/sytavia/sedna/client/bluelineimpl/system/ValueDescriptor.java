/*
 * Stand-in for the document server's client API: the values of one descriptor, on a document or as a
 * query condition (with a comparison operator).
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.util.ArrayList;
import java.util.List;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDescriptorFormat;
import com.sytavia.blueline.IQueryValueDescriptor;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IValue;

public class ValueDescriptor implements IQueryValueDescriptor {
	private final Descriptor descriptor;
	private final List<Value> values = new ArrayList<Value>();
	private String operator = "=";

	ValueDescriptor(Descriptor descriptor) {
		this.descriptor = descriptor;
	}

	ValueDescriptor(Descriptor descriptor, String[] strings) {
		this(descriptor);
		if (strings != null) {
			for (String s : strings) {
				addValue(s);
			}
		}
	}

	/** A copy holding the same values. */
	ValueDescriptor copy() {
		ValueDescriptor c = new ValueDescriptor(descriptor);
		for (Value v : values) {
			c.values.add(new Value(v.raw()));
		}
		c.operator = operator;
		return c;
	}

	/** Whether there is at least one non-empty value. */
	boolean hasValue() {
		for (Value v : values) {
			String s = v.getStringRepresentation();
			if (s != null && s.length() > 0) {
				return true;
			}
		}
		return false;
	}

	Descriptor descriptor() {
		return descriptor;
	}

	List<Value> values() {
		return values;
	}

	public String[] getStringValues() {
		List<String> out = new ArrayList<String>();
		for (Value v : values) {
			if (v.getStringRepresentation() != null) {
				out.add(v.getStringRepresentation());
			}
		}
		return out.toArray(new String[0]);
	}

	public IValue[] getValues() {
		return values.toArray(new IValue[0]);
	}

	public void setValues(IValue[] newValues) {
		values.clear();
		if (newValues != null) {
			for (IValue v : newValues) {
				if (v instanceof Value) {
					values.add(new Value(((Value) v).raw()));
				} else if (v != null) {
					values.add(Value.parse(descriptor.type, v.getStringRepresentation()));
				}
			}
		}
	}

	public IDescriptor getDescriptor() {
		return descriptor;
	}

	public void setStringOperator(String operator) {
		this.operator = operator == null || operator.trim().length() == 0 ? "=" : operator.trim();
	}

	public String getStringOperator() {
		return operator;
	}

	public void addValue(String value) {
		values.add(Value.parse(descriptor.type, value));
	}

	public String getId() {
		return descriptor.getId();
	}

	public String getName() {
		return descriptor.getName();
	}

	public String getDisplayString(ISession session) {
		return descriptor.getDisplayString(session);
	}

	public int getDescriptorType() {
		return descriptor.getDescriptorType();
	}

	public IDescriptorFormat getDescriptorFormat() {
		return descriptor.getDescriptorFormat();
	}

	public int getLength() {
		return descriptor.getLength();
	}

	public short getMultiValueType() {
		return descriptor.getMultiValueType();
	}

	public boolean isFulltextReferenz() {
		return descriptor.isFulltextReferenz();
	}

	public String getQueryLiteral() {
		return descriptor.getQueryLiteral();
	}
}

/*
 * Turns a map of element parameters into HTML attribute text. Each check method looks up one key
 * and, if it is present, appends either a bare flag such as required or name="value" with the
 * value escaped, then returns the builder so calls can be chained. The order of calls sets the
 * order of the attributes, and toString returns all the text gathered so far. Nothing clears the
 * buffer, so one builder serves one element.
 */
package com.sytavia.cubewiki.wiki.forms.formelements;

import java.util.Map;

public class AttributeBuilder {

private static final String CHECKBOX_CHECKED = "checked";
	
	private Map<String, String> params;
	/**
	 * Every entry appended here ends with a space, so consecutive attributes stay separated.
	 */
	private StringBuffer buff;
	
	public AttributeBuilder(Map<String, String> params) {
		this.params = params;
		this.buff = new StringBuffer();
	}
	
	/**
	 * Copies the default parameter into a value attribute, e.g. default=5 gives value="5".
	 */
	public AttributeBuilder checkDefault() {
		appendWithValueIfPossible("default", "value");
		return this;
	}
	
	/**
	 * Only a default whose text equals checked, case included, marks the checkbox; any other
	 * default adds nothing.
	 */
	public AttributeBuilder checkCheckboxDefault() {
		if(params.containsKey("default")) { //ugly!
                        if(params.get("default").equals(CHECKBOX_CHECKED)) {
        			buff.append("checked ");
                        }
		}
		return this;
	}
	
	/**
	 * Marks the option whose value equals the default, so with default b the option b is selected
	 * and a is left alone.
	 */
	public AttributeBuilder checkSelectOptionDefault(String value) {
		if(params.containsKey("default")) { //ugly!
			if(params.get("default").equals(value)) {
				buff.append("selected ");
			}
		}
		return this;
	}
	
	/**
	 * Same comparison as checkSelectOptionDefault, but it emits checked instead of selected.
	 */
	public AttributeBuilder checkOptionDefault(String value) {
		if(params.containsKey("default")) { //ugly!
			if(params.get("default").equals(value)) {
				buff.append("checked ");
			}
		}
		return this;
	}
	
	/**
	 * Commas become dots, so a step of 0,5 renders as step="0.5".
	 */
	public AttributeBuilder checkStep() {
		if(params.containsKey("step")) {
			appendAttr("step", params.get("step").replace(',', '.'));
		}
		return this;
	}
	
	/**
	 * Flag attributes depend only on whether the key is present, so any value, even an empty one,
	 * adds the bare word.
	 */
	public AttributeBuilder checkRequired() {
		if(params.containsKey("required")) {
			buff.append("required ");
		}
		return this;
	}
	
	public AttributeBuilder checkMultiple() {
		if(params.containsKey("multiple")) {
			buff.append("multiple ");
		}
		return this;
	}
	
	public AttributeBuilder checkReadOnly() {
		if(params.containsKey("readonly")) {
			buff.append("readonly ");
		}
		return this;
	}
	
	public AttributeBuilder checkDisabled() {
		if(params.containsKey("readonly")) {
			buff.append("disabled ");
		}
		return this;
	}
	
	public AttributeBuilder checkStyle() {
		return appendWithValueIfPossible("style", "style");
	}
	
	public AttributeBuilder checkValue() {
		return appendWithValueIfPossible("value", "value");
	}
	
	public AttributeBuilder checkPattern() {
		return appendWithValueIfPossible("pattern", "pattern");
	}
	
	public AttributeBuilder checkMaxlength() {
		return appendWithValueIfPossible("maxlength", "maxlength");
	}
	
	public AttributeBuilder checkPlaceholder() {
		return appendWithValueIfPossible("placeholder", "placeholder");
	}
	
	public AttributeBuilder checkMin() {
		return appendWithValueIfPossible("min", "min");
	}
	
	public AttributeBuilder checkMax() {
		return appendWithValueIfPossible("max", "max");
	}
	
	public AttributeBuilder checkRows() {
		return appendWithValueIfPossible("rows", "rows");
	}
	
	public AttributeBuilder checkCols() {
		return appendWithValueIfPossible("cols", "cols");
	}
	
	/**
	 * Parameter and attribute names match in every caller except checkDefault, which maps default
	 * onto value.
	 */
	private AttributeBuilder appendWithValueIfPossible(String paramName, String attrName) {
		if(params.containsKey(paramName)) {
			appendAttr(attrName, params.get(paramName));
		}
		return this;
	}
	
	/**
	 * Lets callers add attributes that come from no parameter; the value is escaped, but the name
	 * is written as given.
	 */
	public AttributeBuilder appendAttr(String name, String value) {
		buff.append(name).append("=\"").append(escapeAttributeValue(value)).append("\" ");
		return this;
	}
	
	/**
	 * Works one character at a time, so existing entities are escaped again: a&amp;b becomes
	 * a&amp;amp;b, and a"b becomes a&quot;b.
	 */
	private static String escapeAttributeValue(String value) {
		if(value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return buff.toString();
	}
	
}

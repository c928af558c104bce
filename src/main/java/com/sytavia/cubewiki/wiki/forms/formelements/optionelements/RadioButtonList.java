/*
 * Renders a group of radio inputs that all share the element's web name, each wrapped in its own
 * div, and builds the validator for the submitted value. For each option, render combines the div
 * attributes from itemAttributes, the escaped value and label, and the input attributes from
 * optionAttributes. The input attributes come from the submitted DefaultItem if there is one, and
 * from the wiki defaults otherwise. The validator rejects more than one value and any value
 * outside the option values. When the required parameter is present, it also demands a value.
 */
package com.sytavia.cubewiki.wiki.forms.formelements.optionelements;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.DefaultItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationRuleFactory;
import com.sytavia.cubewiki.wiki.forms.formelements.AttributeBuilder;

/**
 * Element, das eine Liste von Radiobuttons darstellt
 * 
 * 
 */
public class RadioButtonList extends OptionElement {

	private static final long serialVersionUID = -1522019264939243410L;

	/**
	 * CSS-Klasse: wf_rbl
	 * Aufbau:
	 * <div class="wf_rbl">
	 * 		%s
	 * </div>
	 */
	private static final String TEMPLATE = "<div class=\"wf_rbl\">%s</div>";

	/**
	 * CSS-Klasse: wf_rbl_item
	 * Aufbau:
	 * <div class="wf_rbl_item" %s><input class="wf_rb" type="radio" name="%s" value="%s" %s>%s</div>
	 */
	private static final String SUBTEMPLATE = "<div class=\"wf_rbl_item\" %s><input class=\"wf_rb\" type=\"radio\" name=\"%s\" value=\"%s\" %s>%s</div>";

	@Override
	public String render(Item item) {
		StringBuffer options = new StringBuffer();
		
		for (OptionTuple option : getOptions()) {
			// itemAttributes is rebuilt for every option even though its result does not depend on
			// the option. Every radio gets the same name from webName, so the browser submits at
			// most one of them.
			options.append(String.format(SUBTEMPLATE, itemAttributes(), this.webName(), escapeHtml(option.getValue()), optionAttributes(option.getValue(), item), escapeHtml(option.getLabel())));
		}
		return String.format(TEMPLATE, options.toString());
	}

	/**
	 * Escapes the five characters that can end an attribute or open a tag. For example, a"b<c
	 * becomes a&quot;b&lt;c. A null input returns null, which String.format prints as "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Erzeugt alle Attribute fuer ein Element
	 * 
	 * @param value - Der Wert, der im Attribut value des Radiobuttons angegeben wurde.
	 * @return Alle Elementattribute fuer die wiki-Parameter
	 */
	private String optionAttributes(String value, Item item) {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		if (item != null && item instanceof DefaultItem) {
			for (String selectedValue : ((DefaultItem)item).getValues()) {
				// The match ignores case, so a stored "yes" checks the option "YES". The loop
				// stops at the first match so that checked is added only once.
				if (selectedValue != null && selectedValue.equalsIgnoreCase(value)) {
					builder.appendAttr("checked", "checked");
					break;
				}
			}
		} else {
			// With no DefaultItem, for example on a first display with a null item, the parameter
			// default decides the checked state.
			builder.checkOptionDefault(value).checkDisabled();
		}
		// checkRequired runs in both branches and on every radio. A radio group that shares one
		// name satisfies a browser-side required attribute as soon as any button in the group is
		// checked.
		builder.checkRequired();
		return builder.toString();
	}	
	
	/**
	 * Erzeugt alle Attribute fuer div.wf_rbl_item
	 *  
	 * @return Alle Elementattribute fuer die wiki-Parameter
	 */
	private String itemAttributes() {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		builder.checkStyle();
		return builder.toString();
	}
	
	@Override
	public ItemValidator createValidator() {
		DefaultItemValidator.DefaultValidatorBuilder builder = new DefaultItemValidator.DefaultValidatorBuilder();
		if (getParameter().containsKey("required")) {
			builder.addRule(ValidationRuleFactory.valueRequired());
		}
		// singleValue is always added, because only one value is valid here. The rules are added
		// in this order: required, singleValue, then valueIn over the live option values.
		return builder.addRule(ValidationRuleFactory.singleValue()).addRule(ValidationRuleFactory.valueIn(getOptionValues())).build();
	}

}

/*
 * Renders a select element whose option tags come from the inherited option list, and builds the
 * validator for what is submitted from it. render formats each option through SUBTEMPLATE, with
 * its value and label HTML-escaped and its selected state chosen by optionAttributes, then wraps
 * them all in TEMPLATE together with the list-level attributes from attributes(). If the item is a
 * DefaultItem, its submitted values decide which options are selected. Otherwise the default from
 * the wiki parameters applies. createValidator reads the same parameters as the markup: required,
 * multiple, and the set of option values.
 */
package com.sytavia.cubewiki.wiki.forms.formelements.optionelements;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.DefaultItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationRuleFactory;
import com.sytavia.cubewiki.wiki.forms.formelements.AttributeBuilder;

/**
 * Die Auswahlliste
 * 
 * 
 */
public class ListBox extends OptionElement {

	private static final long serialVersionUID = -3115264330335991455L;

	/**
	 * CSS-Klasse: wf_lbx
	 * Aufbau:
	 * 
	 * <select class="wf_lbx" name="%s" %s>%s</select>
	 * 
	 */
	private static final String TEMPLATE = "<select class=\"wf_lbx\" name=\"%s\" %s>%s</select>";
	
	/**
	 * <option value="%s" %s>%s</option>
	 */
	private static final String SUBTEMPLATE = "<option value=\"%s\" %s>%s</option>";
	
	@Override
	public String render(Item item) {
		StringBuffer options = new StringBuffer();
		
		for (OptionTuple option : getOptions()) {
			// The escaped value goes into the markup, but optionAttributes gets the raw value, so
			// the comparison with submitted values is not affected by escaping.
			options.append(String.format(SUBTEMPLATE, escapeHtml(option.getValue()), optionAttributes(option.getValue(), item), escapeHtml(option.getLabel())));
		}
		
		return String.format(TEMPLATE, webName(), attributes(), options.toString());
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
	 * Erzeugt die Attributsfolge fuer eine einzelne option
	 * 
	 * @param value - der value der option
	 * @return Attributsfolge
	 */
	private String optionAttributes(String value, Item item) {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		
		// The comparison ignores case, so a submitted "Red" selects the option "red". The break
		// makes sure selected is appended at most once per option.
		if (item != null && item instanceof DefaultItem) {
			for (String selectedValue : ((DefaultItem)item).getValues()) {
				if (selectedValue != null && selectedValue.equalsIgnoreCase(value)) {
					builder.appendAttr("selected", "selected");
					break;
				}
			}
		} else {
			// Without a DefaultItem, the default from the wiki parameters decides whether this
			// option starts selected.
			builder.checkSelectOptionDefault(value);
		}
		
		return builder.toString();
	}
	
	/**
	 * Erzeugt die Attributsfolge fuer die Liste
	 * 
	 * @return Attributsfolge
	 */
	private String attributes() {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		// These parameter-driven attributes are applied once, to the select itself and not to each
		// option.
		builder.checkStyle().checkRequired().checkMultiple().checkDisabled();
		return builder.toString();
	}

	@Override
	public ItemValidator createValidator() {
		DefaultItemValidator.DefaultValidatorBuilder builder = new DefaultItemValidator.DefaultValidatorBuilder();
		if (getParameter().containsKey("required")) {
			builder.addRule(ValidationRuleFactory.valueRequired());
		}
		
		// Without the multiple parameter, an item that carries two values for this list fails the
		// singleValue rule.
		if (!getParameter().containsKey("multiple")) {
			builder.addRule(ValidationRuleFactory.singleValue());
		}
		
		// getOptionValues is a view that reads the option list each time it is accessed.
		builder.addRule(ValidationRuleFactory.valueIn(getOptionValues()));
		
		return builder.build();
	}

}

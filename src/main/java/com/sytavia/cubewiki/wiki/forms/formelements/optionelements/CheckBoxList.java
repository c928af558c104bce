package com.sytavia.cubewiki.wiki.forms.formelements.optionelements;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.DefaultItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationRuleFactory;
import com.sytavia.cubewiki.wiki.forms.formelements.AttributeBuilder;

/**
 * Element, das eine Liste von Checkboxen darstellt
 * 
 */
public class CheckBoxList extends OptionElement {

	private static final long serialVersionUID = -1522019264939243410L;

	/**
	 * CSS-Klasse: wf_cbl
	 * Aufbau:
	 * <div class="wf_cbl">
	 * 		%s
	 * </div>
	 */
	private static final String TEMPLATE = "<div class=\"wf_cbl\">%s</div>";

	/**
	 * CSS-Klasse: wf_cbl_item
	 * Aufbau:
	 * <div class="wf_cbl_item" %s>
	 * 		<input type="checkbox" class="wf_cbx" name="%s" value="%s" %s>
	 * 		%s
	 * </div>
	 */
	private static final String SUBTEMPLATE = "<div class=\"wf_cbl_item\" %s><input type=\"checkbox\" class=\"wf_cbx\" name=\"%s\" value=\"%s\" %s>%s</div>";

	@Override
	public String render(Item item) {
		StringBuffer options = new StringBuffer();
		
		for (OptionTuple option : getOptions()) {
			// Every option gets its own item attributes and builder, so one option's state never
			// leaks into the next; value and label are HTML-escaped, the name from webName() is
			// not.
			options.append(String.format(SUBTEMPLATE, itemAttributes(), this.webName(), escapeHtml(option.getValue()), optionAttributes(option.getValue(), item), escapeHtml(option.getLabel())));
		}
		return String.format(TEMPLATE, options.toString());
	}

	/**
	 * Escapes the five characters that can end an attribute or open a tag, e.g. a"b<c becomes
	 * a&quot;b&lt;c. A null input returns null, which String.format renders as "null".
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
	 * @param value - Der Wert, der im Attribut value der Checkbox angegeben wurde.
	 * @return Alle Elementattribute fuer die wiki-Parameter
	 */
	private String optionAttributes(String value, Item item) {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		// Once a submitted DefaultItem exists, its values alone decide the checked state and
		// configured defaults are ignored; other Item types and null fall back to the defaults.
		if (item != null && item instanceof DefaultItem) {
			for (String selectedValue : ((DefaultItem)item).getValues()) {
				// Matching ignores case, so a stored "YES" still checks the option with value
				// "yes".
				if (selectedValue != null && selectedValue.equalsIgnoreCase(value)) {
					builder.appendAttr("checked", "checked");
					break;
				}
			}
		} else {
			builder.checkOptionDefault(value);
		}
		
		// Style and disabled go on every checkbox, after any checked attribute. Required does not:
		// on each box the browser would demand every box; the validator asks for one value.
		builder.checkStyle().checkDisabled();
		return builder.toString();
	}
	
	/**
	 * Erzeugt alle Attribute fuer div.wf_cbl_item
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
		// Several boxes may be checked, so no single-value rule is added, unlike RadioButtonList.
		if (getParameter().containsKey("required")) {
			builder.addRule(ValidationRuleFactory.valueRequired());
		}
		
		// valueIn gets a live view of the options, so options added after this call still count as
		// allowed values.
		return builder.addRule(ValidationRuleFactory.valueIn(getOptionValues())).build();
	}

}

/*
 * Renders a checkbox input and builds its validator. When a submitted item is given, the box is
 * marked checked if any submitted value matches the box's own value; otherwise the builder's
 * checkbox-default check applies. The value, required and disabled checks then run on the same
 * builder. The validator only ever enforces a required value.
 */
package com.sytavia.cubewiki.wiki.forms.formelements.inputelements;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.DefaultItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationRuleFactory;
import com.sytavia.cubewiki.wiki.forms.formelements.AttributeBuilder;
import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;

public class CheckBox extends InputElement {

	private static final long serialVersionUID = 6809018474619935557L;
	private static final String TEMPLATE = "<input class=\"wf_cbx\" type=\"checkbox\" name=\"%s\" %s>";

	@Override
	public String render(Item item) {
		return String.format(TEMPLATE, webName(), attributes(item));
	}

	/**
	 * Builds the attribute string from the element's parameter map. A match against the submitted
	 * values takes priority over any default.
	 */
	private String attributes(Item item) {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		if (item != null && item instanceof DefaultItem) {
			String[] values = ((DefaultItem) item).getValues();
			String value;
			if (this.getParameter().containsKey("value")){
				value = this.getParameter().get("value");
			} else {
				value = "on";
			}
			
			
			// Compares case-insensitively and skips null entries, so a box with value "yes" is
			// checked by a submitted "YES". The loop breaks on the first match, so "checked" is
			// added at most once.
			for(String v : values){
				if(v != null && v.equalsIgnoreCase(value)){
					builder.appendAttr("checked", "checked");
					break;
				}
			}
				
		} else {
			builder.checkCheckboxDefault();
		}
		builder.checkValue().checkRequired().checkDisabled();
		return builder.toString();
	}

	@Override
	public ItemValidator createValidator() {
		DefaultItemValidator.DefaultValidatorBuilder builder = new DefaultItemValidator.DefaultValidatorBuilder();

		// Only the key's presence matters, not its value.
		if (this.getParameter().containsKey("required")) {
			builder.addRule(ValidationRuleFactory.valueRequired());
		}
		
		return builder.build();
	}

}

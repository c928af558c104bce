/*
 * Renders an HTML number input and builds its validator. A submitted item's first value, or else
 * the builder default, supplies the value. Required, max, min, step, style and read-only checks
 * are then chained on the same builder. The validator always requires a number, adds a required
 * rule when asked, and adds min and max bounds only when those parameters parse as floats.
 */
package com.sytavia.cubewiki.wiki.forms.formelements.inputelements;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.DefaultItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationRuleFactory;
import com.sytavia.cubewiki.wiki.forms.formelements.AttributeBuilder;
import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;

public class NumberField extends InputElement {
	
	private static final long serialVersionUID = 1820166417977592836L;
	private static final String TEMPLATE = "<input class=\"wf_num\" type=\"number\" name=\"%s\" %s>";

	@Override
	public String render(Item item) {
		return String.format(TEMPLATE, webName(), attributes(item));
	}

	private String attributes(Item item) {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		if (item != null && item instanceof DefaultItem) {
			// Only the first submitted value is used.
			builder.appendAttr("value", ((DefaultItem) item).getValues()[0]);
				
		} else {
			builder.checkDefault();
		}
		builder.checkRequired().checkMax().checkMin().checkStep().checkStyle().checkReadOnly();
		return builder.toString();
	}

	@Override
	public ItemValidator createValidator() {
		DefaultItemValidator.DefaultValidatorBuilder builder = new DefaultItemValidator.DefaultValidatorBuilder();
		
		// Comes before the required rule, so rules are added in a different order here than in the
		// date and time fields.
		builder.addRule(ValidationRuleFactory.isNumber());
		
		if (this.getParameter().containsKey("required")) {
			builder.addRule(ValidationRuleFactory.valueRequired());
		}
		
		// Float.parseFloat accepts values such as "2.5" or " 10 ", since surrounding whitespace is
		// trimmed. A value such as "ten" throws, and the bound is then skipped.
		if (this.getParameter().containsKey("min")) {
			try{
				builder.addRule(ValidationRuleFactory.minNumber(Float.parseFloat(this.getParameter().get("min"))));
			} catch (NumberFormatException e){/*no min validation*/}
		}
		
		if (this.getParameter().containsKey("max")) {
			try{
				builder.addRule(ValidationRuleFactory.maxNumber(Float.parseFloat(this.getParameter().get("max"))));
			} catch (NumberFormatException e){/*no max validation*/}
			
		}
		
		return builder.build();
	}

}

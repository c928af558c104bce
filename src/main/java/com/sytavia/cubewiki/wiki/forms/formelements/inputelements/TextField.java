/*
 * Renders a single-line text input and builds its validator. A submitted item's values, joined
 * with ", ", become the value attribute; otherwise the builder default applies. The validator adds
 * required, pattern and maxlength rules only when those parameters are present, and it skips a
 * maxlength that is not an integer.
 */
package com.sytavia.cubewiki.wiki.forms.formelements.inputelements;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.DefaultItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationRuleFactory;
import com.sytavia.cubewiki.wiki.forms.formelements.AttributeBuilder;
import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;

import org.apache.commons.lang3.StringUtils;

public class TextField extends InputElement {

	private static final long serialVersionUID = 3359662794958897547L;
	private static final String TEMPLATE = "<input class=\"wf_txt\" type=\"text\" name=\"%s\" %s>";

	@Override
	public String render(Item item) {
		return String.format(TEMPLATE, webName(), attributes(item));
	}

	private String attributes(Item item) {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		if (item != null && item instanceof DefaultItem) {
			// All submitted values are kept by joining them, so ["x", "y"] shows as "x, y". The
			// date, number and time fields keep only the first value.
			builder.appendAttr("value", StringUtils.join(((DefaultItem) item).getValues(), ", "));
				
		} else {
			builder.checkDefault();
		}
		// These checks run whether or not a submitted value was found.
		builder.checkRequired().checkMaxlength().checkPlaceholder().checkPattern().checkStyle().checkReadOnly();
		return builder.toString();
	}

	@Override
	public ItemValidator createValidator() {
		DefaultItemValidator.DefaultValidatorBuilder builder = new DefaultItemValidator.DefaultValidatorBuilder();

		// Only the key's presence matters, not its value.
		if (this.getParameter().containsKey("required")) {
			builder.addRule(ValidationRuleFactory.valueRequired());
		}
		
		if (this.getParameter().containsKey("pattern")) {
			builder.addRule(ValidationRuleFactory.matchPattern(this.getParameter().get("pattern")));
		}
		
		if (this.getParameter().containsKey("maxlength")) {
			String maxLength = this.getParameter().get("maxlength");
			try{
				// A value that does not parse, such as "ten", leaves the field without a length
				// rule instead of failing validator creation.
				int num = Integer.parseInt(maxLength);
				builder.addRule(ValidationRuleFactory.maxLength(num));
			} catch(NumberFormatException e){/*no maxLength validation*/};
		}
		
		return builder.build();
	}

}

/*
 * Renders a textarea and builds its validator. Its text goes between the tags, not into a value
 * attribute. A submitted item takes priority over the "default" parameter, and both are
 * HTML-escaped. The validator adds required, pattern and maxlength rules only for the parameters
 * present, and a non-integer maxlength is ignored.
 */
package com.sytavia.cubewiki.wiki.forms.formelements.inputelements;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.DefaultItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationRuleFactory;
import com.sytavia.cubewiki.wiki.forms.formelements.AttributeBuilder;
import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class TextArea extends InputElement {

	private static final long serialVersionUID = 3359662794958897547L;
	private static final String TEMPLATE = "<textarea class=\"wf_txa\" name=\"%s\" %s>%s</textarea>";

	@Override
	public String render(Item item) {
		return String.format(TEMPLATE, webName(), attributes(item), defaultValue(item));
	}

	/**
	 * Unlike the input fields, the attributes here never carry the value.
	 */
	private String attributes(Item item) {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		builder.checkRequired().checkMaxlength().checkPlaceholder().checkPattern().checkStyle().checkRows().checkCols().checkReadOnly();
		return builder.toString();
	}
	
	private String defaultValue(Item item){
		if (item != null && item instanceof DefaultItem) {
			// Multiple values are joined with a comma and a space, so ["a", "<b>"] becomes "a,
			// &lt;b&gt;".
			return StringEscapeUtils.escapeHtml4(StringUtils.join(((DefaultItem) item).getValues(),", "));
		} else if (this.getParameter().containsKey("default")) {
			return StringEscapeUtils.escapeHtml4(this.getParameter().get("default"));
		}
		
		// With neither an item nor a default, the textarea starts empty.
		return "";
	}

	@Override
	public ItemValidator createValidator() {
		DefaultItemValidator.DefaultValidatorBuilder builder = new DefaultItemValidator.DefaultValidatorBuilder();

		if (this.getParameter().containsKey("required")) {
			builder.addRule(ValidationRuleFactory.valueRequired());
		}
		
		if (this.getParameter().containsKey("pattern")) {
			// The pattern string is passed through unchanged.
			builder.addRule(ValidationRuleFactory.matchPattern(this.getParameter().get("pattern")));
		}
		
		if (this.getParameter().containsKey("maxlength")) {
			String maxLength = this.getParameter().get("maxlength");
			try{
				// "200" gives a limit of 200. Values such as "200px" or "" throw, and no length
				// rule is added.
				int num = Integer.parseInt(maxLength);
				builder.addRule(ValidationRuleFactory.maxLength(num));
			} catch(NumberFormatException e){/*no maxLength validation*/};
		}
		
		return builder.build();
	}

}

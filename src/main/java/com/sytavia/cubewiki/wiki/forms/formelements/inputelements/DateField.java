/*
 * Renders an HTML date input and builds a validator for it. A submitted item supplies the value;
 * otherwise the builder's default check runs. Required, max, min, style and read-only checks then
 * follow on the same builder. The validator always checks that the value is a date, adds a
 * required rule when asked, and adds min and max bounds only when those parameters parse as
 * yyyy-MM-dd. The formatter is static and shared by every DateField, which is why it is kept per
 * thread.
 */
package com.sytavia.cubewiki.wiki.forms.formelements.inputelements;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.DefaultItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ItemValidator;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationRuleFactory;
import com.sytavia.cubewiki.wiki.forms.formelements.AttributeBuilder;
import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateField extends InputElement {
	
	private static final long serialVersionUID = -4153437509803406117L;
	private static final String TEMPLATE = "<input class=\"wf_date\" type=\"date\" name=\"%s\" %s>";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread that calls createValidator gets its own.
	 */
	private final static ThreadLocal<SimpleDateFormat> dateFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

	@Override
	public String render(Item item) {
		return String.format(TEMPLATE, webName(), attributes(item));
	}

	private String attributes(Item item) {
		AttributeBuilder builder = new AttributeBuilder(this.getParameter());
		if (item != null && item instanceof DefaultItem) {
			// Only the first submitted value is shown; any further values are ignored.
			builder.appendAttr("value", ((DefaultItem) item).getValues()[0]);
				
		} else {
			builder.checkDefault();
		}
		builder.checkRequired().checkMax().checkMin().checkStyle().checkReadOnly();
		return builder.toString();
	}

	@Override
	public ItemValidator createValidator() {
		DefaultItemValidator.DefaultValidatorBuilder builder = new DefaultItemValidator.DefaultValidatorBuilder();
		
		if (this.getParameter().containsKey("required")) {
			builder.addRule(ValidationRuleFactory.valueRequired());
		}
		
		// Added on every call, whether or not the field is required.
		builder.addRule(ValidationRuleFactory.isDate());
		
		// SimpleDateFormat.parse reads from the start of the string and ignores trailing text. A
		// bound that cannot be parsed at all is dropped silently, and the field then has no lower
		// limit.
		if (this.getParameter().containsKey("min")) {
			try {
				builder.addRule(ValidationRuleFactory.minDate(dateFormatter.get().parse(this.getParameter().get("min"))));
			} catch (ParseException e) {/*no min validation*/}
		}

		if (this.getParameter().containsKey("max")) {
			try {
				builder.addRule(ValidationRuleFactory.maxDate(dateFormatter.get().parse(this.getParameter().get("max"))));
			} catch (ParseException e) {/*no max validation*/}
		}
		
		return builder.build();
	}

}

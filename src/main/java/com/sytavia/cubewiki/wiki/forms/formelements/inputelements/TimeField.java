/*
 * Renders an HTML time input and builds its validator. A submitted item's first value, or else the
 * builder default, supplies the value. Required, max, min, style and read-only checks then run on
 * the same builder. The validator always checks for a time, adds a required rule when asked, and
 * adds min and max bounds only when those parameters parse as 24-hour HH:mm. The formatter is
 * static and kept per thread because SimpleDateFormat instances are shared otherwise.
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

public class TimeField extends InputElement {

	private static final long serialVersionUID = -8814372694973768888L;
	private static final String TEMPLATE = "<input class=\"wf_time\" type=\"time\" name=\"%s\" %s>";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread that calls createValidator gets its own.
	 */
	private final static ThreadLocal<SimpleDateFormat> timeFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm"));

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
		builder.checkRequired().checkMax().checkMin().checkStyle().checkReadOnly();
		return builder.toString();
	}

	@Override
	public ItemValidator createValidator() {
		DefaultItemValidator.DefaultValidatorBuilder builder = new DefaultItemValidator.DefaultValidatorBuilder();
		
		if (this.getParameter().containsKey("required")) {
			builder.addRule(ValidationRuleFactory.valueRequired());
		}
		
		// Added unconditionally, after the required rule.
		builder.addRule(ValidationRuleFactory.isTime());
		
		// "14:30" parses into a bound, but a value such as "2pm" throws ParseException and the
		// lower limit is left off. Parsing reads from the start, so trailing text after a valid
		// HH:mm is ignored.
		if (this.getParameter().containsKey("min")) {
			try {
				builder.addRule(ValidationRuleFactory.minTime(timeFormatter.get().parse(this.getParameter().get("min"))));
			} catch (ParseException e) {/*no min validation*/}
		}

		if (this.getParameter().containsKey("max")) {
			try {
				builder.addRule(ValidationRuleFactory.maxTime(timeFormatter.get().parse(this.getParameter().get("max"))));
			} catch (ParseException e) {/*no max validation*/}
		}
		
		return builder.build();
	}
}

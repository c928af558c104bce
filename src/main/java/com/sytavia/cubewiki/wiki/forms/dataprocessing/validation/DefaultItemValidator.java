/*
 * Checks a single DefaultItem's values against an ordered list of rules collected by a builder. It
 * stops at the first rule that reports an error. A table validator uses it per cell.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.validation;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultItemValidator implements ItemValidator {

    Collection<ValidationRule> rules;

    private DefaultItemValidator(DefaultValidatorBuilder dvb) {
        // The validator keeps the builder's own list, so rules added to the builder after build
        // also apply to validators built earlier.
        rules = dvb.rules;
    }

    @Override
    public ValidationResult validateItem(Item item) {
        // Only DefaultItem is accepted; any other item, including a table, throws.
        if(!(item instanceof DefaultItem)) throw new RuntimeException("Wrong validator");
        ValidationResult.ValidationResultBuilder builder = new ValidationResult.ValidationResultBuilder();
        String[] values = ((DefaultItem) item).getValues();

        // only the first failing rule is reported
        for(ValidationRule r : rules) {
            ValidationError error = r.validate(values);
            if(error!=null) {
                // Rules return errors without an item name, so it is filled in here.
                error.setItemName(item.getName());
                builder.addError(error);
                break;
            }
        }

        // The result holds at most one error. It is valid when no rule fails, including when there
        // are no rules at all.
        return builder.build();
    }


    public static class DefaultValidatorBuilder {

        Collection<ValidationRule> rules;

        public DefaultValidatorBuilder() {
            rules = new ArrayList<ValidationRule>();
        }

        public DefaultValidatorBuilder addRule(ValidationRule r) {
            rules.add(r);
            return this;
        }

        public DefaultItemValidator build() {
            return new DefaultItemValidator(this);
        }
    }
}

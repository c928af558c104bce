package com.sytavia.cubewiki.wiki.forms.dataprocessing.validation;

/**
 * A basic interface for a ValidationRule,
 * allowing for flexibility and combinations
 * and validation methods operating on one or multiple Strings.
 *
 */
public interface ValidationRule {

    /**
     * Will return a ValidationError (for interpretation) if the values violate the rule,
     * null if they're not.
     * @param values the Strings possibly containing the value to be checked
     * @return a ValidationError iff the values (or parts of them) don't validate against the rule.
     */
    ValidationError validate(String[] values);

}

/*
 * An immutable view of the errors that validators collect through the nested builder. The builder
 * and the constructor are both restricted, so results are made inside the validation package.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ValidationResult {

    private Collection<ValidationError> errors;

    private ValidationResult(ValidationResultBuilder vrb) {
        // The result shares the builder's list, so errors added to the builder after build also
        // appear in results already built.
        this.errors = vrb.errors;
    }

    /**
     *
     * @return an immutable Collection of ValidationErrors
     */
    public Collection<ValidationError> getErrors() {
        return Collections.unmodifiableCollection(errors);
    }

    /**
     *
     * @return True if there are no errors in this result.
     */
    public boolean isValid() {
        // A result is valid exactly when no error was added or absorbed.
        return errors.isEmpty();
    }


    /**
     * Builder class for ValidationResult
     *
     */
    static class ValidationResultBuilder {

        private Collection<ValidationError> errors;

        public ValidationResultBuilder() {
            errors = new ArrayList<ValidationError>();
        }


        public ValidationResultBuilder absorb(ValidationResult result) {
            // Copies another result's errors into this builder; the error objects themselves are
            // shared, not cloned.
            errors.addAll(result.errors);
            return this;
        }

        public ValidationResultBuilder addError(ValidationError error) {
            errors.add(error);
            return this;
        }

        public ValidationResult build() {
            return new ValidationResult(this);
        }
    }
}

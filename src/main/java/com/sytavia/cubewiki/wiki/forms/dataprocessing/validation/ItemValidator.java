package com.sytavia.cubewiki.wiki.forms.dataprocessing.validation;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;

/**
 * A basic interface for a validator object that's going to check string contents.
 * Returns a global ValidationResult.<br>
 * Implementing validators must cast the input Item,
 *  depending on the expected item type.
 *
 */
public interface ItemValidator {

	/**
	 * Throws RuntimeException when the item is not of the type the validator expects.
	 */
	public ValidationResult validateItem(Item item);

}

package com.sytavia.cubewiki.wiki.forms.formelements;

import java.io.Serializable;

/**
 * The representation of a Form-Element. A form-element as a "render"-method,
 * so it can be converted to html.
 *
 */
public interface FormElement extends Serializable {

	/**
	 * Renders the object as html
	 * @return html representation of the contained data
	 * @throws Exception 
	 */
	public String render() throws Exception;
}

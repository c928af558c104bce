package com.sytavia.cubewiki.wiki.forms.formelements;

/**
 * The text between the tags of a form. Renders as it is.
 *
 */
public class TextElement implements FormElement {

	private static final long serialVersionUID = 2938475610293847561L;
	private String text;

	public TextElement(String text){
		this.text=text;
	}

	/**
	 * Returns the text unescaped, exactly as it was passed in.
	 */
	@Override
	public String render() {
		return text;
	}

}

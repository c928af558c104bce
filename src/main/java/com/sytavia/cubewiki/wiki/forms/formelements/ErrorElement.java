/*
 * Renders an error as a span of class wf_error, with msg in its title attribute and text as its
 * content; the one-argument constructor leaves msg empty.
 */
package com.sytavia.cubewiki.wiki.forms.formelements;

/**
 * Class used to indicate an error. Renders as html-element.
 *
 */
public class ErrorElement implements FormElement {

	private static final long serialVersionUID = -8772079429930528620L;
	private String text;
	private String msg;
	
	public ErrorElement(String text){
		this.text=text;
		msg = "";
	}
	
	public ErrorElement(String text, String msg){
		this.text=text;
		this.msg=msg;
	}
	
	@Override
	public String render() {
		return String.format("<span class=\"wf_error\" title=\"%s\">%s</span>",msg,text);
	}

}

/*
 * Compiles wiki markup into a Wikiform in two passes. replaceInputgroups first swaps {= name =}
 * group markers and their bodies for rendered InputCluster output. compileForm then scans for {?
 * ?}, {! !} and {& &} tags and keeps the text between them as TextElements. A '?' tag stores a
 * template by name without output, '!' defines and places an element, and '&' places a stored
 * template, so a template must come before its use; bad definitions and references become
 * ErrorElements in place.
 */
package com.sytavia.cubewiki.wiki.forms;

import com.sytavia.cubewiki.wiki.forms.InputElementParser.ParserException;
import com.sytavia.cubewiki.wiki.forms.formelements.ErrorElement;
import com.sytavia.cubewiki.wiki.forms.formelements.FormElement;
import com.sytavia.cubewiki.wiki.forms.formelements.InputCluster;
import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;
import com.sytavia.cubewiki.wiki.forms.formelements.TextElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class WikiformCompiler {
	/**
	 * Matches a sign, then the shortest content holding no other opening tag, then the same sign
	 * and '}': "{! txt | a !}" gives "!" and "txt | a".
	 */
	private static final Pattern pattern = Pattern.compile("\\{([?!&])\\s*(((?!\\{[?!&])[\\S\\s])+?)\\s*\\1}");
	private static final Pattern igPattern = Pattern.compile("\\{=\\s*(((?!\\{=)[\\s\\S])*?)\\s*=}");
	private static final String IG_REQUIRED = "required";
	
	/**
	 * Each marker opens a group whose body runs to the next marker, and "{= / =}" closes the
	 * cluster so that the text after it passes through. For example, "A{=x=}B{=y=}C{=/=}D" becomes
	 * "A", then one cluster of x:"B" and y:"C", then "D".
	 */
	private static String replaceInputgroups(String form) throws Exception {
		Matcher igm = igPattern.matcher(form);
		if (igm.find()) {
			StringBuffer sb = new StringBuffer();
			InputCluster cluster = new InputCluster();
			
			sb.append(form.substring(0, igm.start()));
			
			int lastEnd = igm.end();
			String name = igm.group(1);
			boolean required = false;
			
			// A '|required' suffix, matched case-insensitively, marks the group required, and the
			// name is the text before '|'.
			if (igm.group(1).contains("|")) {
				name = StringUtils.substringBefore(igm.group(1), "|");
				required = StringUtils.containsIgnoreCase(StringUtils.substringAfter(igm.group(1), "|"), IG_REQUIRED);
			}
			while (igm.find()) {
				if (name.equals("/")) {
					sb.append(cluster.render());
					cluster = new InputCluster();
					sb.append(form.substring(lastEnd, igm.start()));
				}
				else
					cluster.addInputGroup(name, form.substring(lastEnd, igm.start()), required);
				lastEnd = igm.end();
				if (igm.group(1).contains("|")) {
					name = StringUtils.substringBefore(igm.group(1), "|");
					required = StringUtils.containsIgnoreCase(StringUtils.substringAfter(igm.group(1), "|"), IG_REQUIRED);
				}
				else {
					name = igm.group(1);
					required = false;
				}
			}
			// Without a closing "/", the last group takes the rest of the form.
			if (name.equals("/")) {
				sb.append(cluster.render());
				sb.append(form.substring(lastEnd));
			} else {
				cluster.addInputGroup(name, form.substring(lastEnd), required);
				sb.append(cluster.render());
			}			
			return sb.toString();
		} else {
			return form;
		}
	}
	
	public static Wikiform compileForm(String form) throws Exception{
		String processedForm = replaceInputgroups(form);
		
		Matcher m = pattern.matcher(processedForm);
		int pos = 0;
		List<FormElement> elements = new ArrayList<FormElement>();
		Map<String, InputElement> refMap = new HashMap<String, InputElement>();
		while (m.find()) {
			if (m.start() > pos) {
				elements.add(new TextElement(processedForm.substring(pos, m.start())));				
			}
			pos = m.end();
			
			String type = m.group(1);
			String def = m.group(2);
			
			if (type.equals("?") || type.equals("!")) {
				try {
					InputElement ie = InputElementParser.parseInputElement(def, refMap);
					if (type.equals("?"))
						refMap.put(ie.getName(), ie);
					else
						elements.add(ie);
				} catch (ParserException e) {
					elements.add(new ErrorElement(m.group(), e.getMessage()));
				}
			} else {
				if (refMap.containsKey(def)) {
					// The stored instance itself is added, so a template placed twice appears as
					// the same object.
					elements.add(refMap.get(def));
				} else {
					String errMsg = ParserException.getDefaultMessage(ParserException.UNKNOWN_REFERENCE, def);
					elements.add(new ErrorElement(m.group(), errMsg));
				}
			}
		}
		
		// This is appended even when empty, so the list always ends with a TextElement.
		elements.add(new TextElement(processedForm.substring(pos)));
		
		return new Wikiform(elements);
	}
}

/*
 * Turns one element definition, a '|'-separated string such as "lbx | color | required | +r@Red",
 * into a configured InputElement. parseInputElement splits the string, has createInputElement
 * build an instance from the first field and names it from the second. It then reads each further
 * field as an option, a key=value parameter or a bare flag. The caller's refMap of earlier
 * template elements supplies the column elements of tables, and faults in the definition surface
 * as ParserException with a numeric code and the offending text.
 */
package com.sytavia.cubewiki.wiki.forms;

import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;
import com.sytavia.cubewiki.wiki.forms.formelements.inputelements.CheckBox;
import com.sytavia.cubewiki.wiki.forms.formelements.inputelements.DateField;
import com.sytavia.cubewiki.wiki.forms.formelements.inputelements.InputTable;
import com.sytavia.cubewiki.wiki.forms.formelements.inputelements.NumberField;
import com.sytavia.cubewiki.wiki.forms.formelements.inputelements.TextArea;
import com.sytavia.cubewiki.wiki.forms.formelements.inputelements.TextField;
import com.sytavia.cubewiki.wiki.forms.formelements.inputelements.TimeField;
import com.sytavia.cubewiki.wiki.forms.formelements.optionelements.CheckBoxList;
import com.sytavia.cubewiki.wiki.forms.formelements.optionelements.ListBox;
import com.sytavia.cubewiki.wiki.forms.formelements.optionelements.OptionElement;
import com.sytavia.cubewiki.wiki.forms.formelements.optionelements.RadioButtonList;
import com.sytavia.evITAWeb.EvitaWebException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InputElementParser {
	/**
	 * The message is fixed at construction and returned by getMessage; no text is passed up to
	 * Exception.
	 */
	public static class ParserException extends Exception {
		private static final long serialVersionUID = -8807265457418397002L;
		public static final int UNKNOWN_TYPE = 1;
		public static final int INVALID_NAME = 2;
		public static final int UNKNOWN_REFERENCE = 3;
		public static final int MISSING_VALUE = 4;
		
		private int errCode;
		private String fault;
		private String msg;
		
		public ParserException(int errCode, String fault) {
			this.errCode = errCode;
			this.fault = fault;
			this.msg = getDefaultMessage(errCode, fault);
		}
		
		public ParserException(int errCode, String fault, String message) {
			this.errCode = errCode;
			this.fault = fault;
			this.msg = message;
		}
		
		public String getFault() {
			return fault;
		}
		public int getErrorCode() {
			return errCode;
		}
		@Override
		public String getMessage() {
			return this.msg;
		}
		
		/**
		 * The compiler also calls this directly for unknown references; any code other than the
		 * four constants yields null.
		 */
		public static String getDefaultMessage(int errCode, String fault) {
			switch(errCode) {
			case UNKNOWN_TYPE:
				return String.format("Type '%s' is unknown", fault);
			case INVALID_NAME:
				return String.format("'%s' is not a valid name (':' is not allowed)", fault);
			case UNKNOWN_REFERENCE:
				return String.format("There is no element named '%s'", fault);
			case MISSING_VALUE:
				return String.format("Missing value for %s", fault);
			default:
				return null;
			}
		}
	}
	
	private static InputElement createInputElement(String type) throws ParserException {
		InputElement res = null;
		switch(type) {
		case Constants.TEXTFIELD:
			res = new TextField();
			break;
		case Constants.NUMBER:
			res = new NumberField();
			break;
		case Constants.DATE:
			res = new DateField();
			break;
		case Constants.TIME:
			res = new TimeField();
			break;
		case Constants.TEXTAREA:
			res = new TextArea();
			break;
		case Constants.CHECKBOX:
			res = new CheckBox();
			break;
		case Constants.CHECKBOXLIST:
			res = new CheckBoxList();
			break;
		case Constants.LISTBOX:
			res = new ListBox();
			break;
		case Constants.RADIOBUTTONLIST:
			res = new RadioButtonList();
			break;
		case Constants.FORMTABLE:
			res = new InputTable();
			break;
		default:
			throw new ParserException(ParserException.UNKNOWN_TYPE, type);
		}
		return res;
	}
	
	public static InputElement parseInputElement(String definition, Map<String, InputElement> refMap) throws ParserException, EvitaWebException {
		// Whitespace around each '|' is dropped and trailing empty fields vanish, so "txt | city
		// |" gives ["txt", "city"].
		String[] parts = definition.split("\\s*\\|\\s*");
		// This is checked before the type, so a lone "xyz" reports a missing name rather than an
		// unknown type.
		if (parts.length < 2)
			throw new ParserException(ParserException.MISSING_VALUE, "name");
		InputElement res = createInputElement(parts[0]);
		
		// ':' is kept free for the separator in the table column names built below.
		if (parts[1].contains(":"))
			throw new ParserException(ParserException.INVALID_NAME, parts[1]);
		res.setName(parts[1]);

		for(int i = 2; i < parts.length; i++) {
			String part = parts[i];
			if (part.startsWith("+")) {
				// The name is the text after '+' up to the first '@' and the text is everything
				// after that '@': "+de@Germany" gives ("de", "Germany"), while "+de" gives ("de",
				// "de").
				String optionName = StringUtils.substringBefore(part.substring(1), "@");
				String optionText;
				if (part.contains("@"))
					optionText = StringUtils.substringAfter(part, "@");
				else
					optionText = optionName;
				
				// Options only affect option elements and tables; on any other type a '+' field
				// has no effect.
				if (res instanceof OptionElement)
					((OptionElement) res).addOption(optionName, optionText);
				else if (res instanceof InputTable){
					InputElement ie = null;
					// A column whose name matches an earlier template gets that template's
					// createCopy() result; otherwise the column is a plain TextField.
					if (refMap.containsKey(optionName))
						ie = (InputElement) refMap.get(optionName).createCopy();
					else
						ie = new TextField();
					// Column names join table and option, e.g. "orders:qty".
					ie.setName(res.getName() + ":" + optionName);
					((InputTable) res).addInputElement(ie, optionText);
				}
			} else if (part.contains("=")) {
				// Only the key is lowercased; with "a=b=c" everything after the second '=' is
				// dropped, and "key=" with no value gives an empty value.
				String[] parameterparts = part.split("\\s*=\\s*", -1);
				res.addParameter(parameterparts[0].toLowerCase(), parameterparts[1]);
			} else {
				// A bare field becomes a flag with an empty value, and unlike key=value its key is
				// not lowercased.
				res.addParameter(part, "");
			}
		}
		return res;
	}
}

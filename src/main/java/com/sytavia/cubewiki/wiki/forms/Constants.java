/*
 * Holds the short type codes that start each element definition and the parameter keys that
 * elements carry, shared by the parser and the form classes.
 */
package com.sytavia.cubewiki.wiki.forms;

public class Constants {
	/**
	 * Type codes are compared exactly, case included, with the first '|'-separated field of a
	 * definition; any other code fails with UNKNOWN_TYPE.
	 */
	public static final String TEXTFIELD = "txt";
	public static final String CHECKBOX = "cbx";
	public static final String LISTBOX = "lbx";
	public static final String CHECKBOXLIST = "cbl";
	public static final String RADIOBUTTONLIST = "rbl";
	public static final String FORMTABLE = "tbl";
	public static final String DATE = "date";
	public static final String NUMBER = "num";
	public static final String TEXTAREA = "txa";
	public static final String TIME = "time";
	/**
	 * Keys are lowercase because the parser lowercases every key written as key=value.
	 */
	public static final String PARAM_DEFAULT = "default";
	public static final String PARAM_MAXLENGTH = "maxlength";
	public static final String PARAM_REQUIRED = "required";
	public static final String PARAM_STYLE = "style";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_PATTERN = "pattern";
	public static final String PARAM_MULTIPLE = "multiple";
	public static final String PARAM_PLACEHOLDER = "placeholder";
	public static final String PARAM_MIN = "min";
	public static final String PARAM_MAX = "max";
	public static final String PARAM_STEP = "step";
	public static final String PARAM_COLS = "cols";
	public static final String PARAM_ROWS = "rows";
	public static final String PARAM_READONLY = "readonly";
	public static final String WEBNAMEPREFIX = "wf_";
}

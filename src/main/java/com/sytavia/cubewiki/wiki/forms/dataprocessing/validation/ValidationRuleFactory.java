/*
 * Builds ValidationRule objects that check the string values sent for one form field. Each rule
 * returns a ValidationError for the first value that fails, or null when every value passes. The
 * fixed checks are single shared instances, while the bound, list, pattern and length checks are
 * new rules that capture their argument. Most rules skip null and empty values, leaving emptiness
 * to valueRequired. The date and time rules parse through the per-thread strict formatters
 * declared at the top.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.validation;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class ValidationRuleFactory{

	// SimpleDateFormat is not thread-safe, so each thread gets its own. Neither is lenient, so a
	// date such as 2020-02-30 or a time such as 12:75 is a wrong format, not rolled over.
	private static final ThreadLocal<SimpleDateFormat> dateFormatter = ThreadLocal.withInitial(() -> strictFormat("yyyy-MM-dd"));
	private static final ThreadLocal<SimpleDateFormat> timeFormatter = ThreadLocal.withInitial(() -> strictFormat("HH:mm"));

	/**
	 * Each call builds a fresh formatter, and the ThreadLocal initialisers call it once per
	 * thread.
	 */
	private static SimpleDateFormat strictFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format;
	}

	
	/**
	 * Passes as soon as any one value is non-empty, so {"", "x"} passes, while {null, ""} or an
	 * empty array gives MISSING_VALUE.
	 */
	private static ValidationRule _valueRequired = new ValidationRule() {
		@Override
		public ValidationError validate(String[] values) {
			for (String value : values) {
				if(value != null && value.length() >= 1) return null;
			}
			return new ValidationError(ValidationErrorType.MISSING_VALUE);
		}
	};
	
	/**
	 * Counts entries only, so {"a", ""} fails with TOO_MANY_VALUES and an empty array passes.
	 */
	private static ValidationRule _singleValue = new ValidationRule() {
		@Override
		public ValidationError validate(String[] values) {
			if(values.length>1) return new ValidationError(ValidationErrorType.TOO_MANY_VALUES);
			return null;
		}
	};
	
	private static ValidationRule _isNumber = new ValidationRule() {
		@Override
		public ValidationError validate(String[] values) {
			for (String value : values) {
				if(value == null || value.isEmpty()) continue;
				try {
					// Commas become dots so a decimal comma is accepted, e.g. "2,5" parses as 2.5;
					// Float.parseFloat also takes forms such as "1e3" and trims surrounding
					// whitespace.
					Float.parseFloat(value.replace(",", "."));
				} catch (NumberFormatException ex) {
					return new ValidationError(ValidationErrorType.NOT_A_NUMBER,value);
				}
			}
			return null;
		}
	};
	
	private static ValidationRule _isDate = new ValidationRule() {
		@Override
		public ValidationError validate(String[] values) {
			for (String value : values) {
				if(value == null || value.isEmpty()) continue;
				// The whole value must be the date: parse(String) would ignore text after it.
				ParsePosition pos = new ParsePosition(0);
				// parse returns null when nothing matches, and an index short of the length means
				// trailing text, e.g. 2020-01-05x stops at 10 of its 11 characters.
				if(dateFormatter.get().parse(value, pos) == null || pos.getIndex() < value.length())
					return new ValidationError(ValidationErrorType.WRONG_FORMAT,value);
			}
			return null;
		}
	};
	
	private static ValidationRule _isTime = new ValidationRule() {
		@Override
		public ValidationError validate(String[] values) {
			for (String value : values) {
				if(value == null || value.isEmpty()) continue;
				try {
					// A ParseException marks a value that does not start with a valid strict HH:mm
					// time, such as 25:00.
					timeFormatter.get().parse(value);
				} catch (ParseException e) {
					return new ValidationError(ValidationErrorType.WRONG_FORMAT,value);
				}
			}
			return null;
		}
	};

	/*
	 * Public methods
	 */

	public static ValidationRule valueRequired() {
		// Each of these accessors returns the same shared instance; the fixed rules keep no
		// per-call state, so one instance serves every field.
		return _valueRequired;
	}
	
	public static ValidationRule singleValue() {
		return _singleValue;
	}
	
	public static ValidationRule isNumber() {
		return _isNumber;
	}
	
	public static ValidationRule isDate() {
		return _isDate;
	}
	
	public static ValidationRule isTime() {
		return _isTime;
	}
	
	/**
	 * Date.before is strict and a parsed yyyy-MM-dd value is midnight of that day in the default
	 * time zone, so with minDate at midnight of 2020-01-01, 2020-01-01 passes and 2019-12-31 gives
	 * VALUE_OUT_OF_BOUNDS.
	 */
	public static ValidationRule minDate(Date minDate) {
		return new ValidationRule() {
			@Override
			public ValidationError validate(String[] values) {
				for (String value : values) {
					if(value == null || value.isEmpty()) continue;
					try {
						// A value that does not parse is skipped here without producing an error.
						Date thisDate = dateFormatter.get().parse(value);
						if(thisDate.before(minDate)) 
							return new ValidationError(ValidationErrorType.VALUE_OUT_OF_BOUNDS,value);
					} catch (ParseException e) {	}
				}
				return null;
			}
		};
	}
	
	/**
	 * Works like minDate with Date.after, so a maxDate later than midnight, such as noon, still
	 * admits that whole day.
	 */
	public static ValidationRule maxDate(Date maxDate) {
		return new ValidationRule() {
			@Override
			public ValidationError validate(String[] values) {
				for (String value : values) {
					if(value == null || value.isEmpty()) continue;
					try {
						Date thisDate = dateFormatter.get().parse(value);
						if(thisDate.after(maxDate)) 
							return new ValidationError(ValidationErrorType.VALUE_OUT_OF_BOUNDS,value);
					} catch (ParseException e) {	}
				}
				return null;
			}
		};
	}
	
	/**
	 * The HH:mm formatter gives a Date on 1970-01-01 in the default time zone, so minTime must be
	 * built on that same day for the comparison to hold; with a bound of 08:00 parsed by the same
	 * pattern, 08:00 passes and 07:59 is out of bounds.
	 */
	public static ValidationRule minTime(Date minTime) {
		return new ValidationRule() {
			@Override
			public ValidationError validate(String[] values) {
				for (String value : values) {
					if(value == null || value.isEmpty()) continue;
					try {
						Date thisTime = timeFormatter.get().parse(value);
						if(thisTime.before(minTime)) 
							return new ValidationError(ValidationErrorType.VALUE_OUT_OF_BOUNDS,value);
					} catch (ParseException e) {	}
				}
				return null;
			}
		};
	}
	
	/**
	 * Works like minTime with Date.after, and the same rule about the bound's day applies.
	 */
	public static ValidationRule maxTime(Date maxTime) {
		return new ValidationRule() {
			@Override
			public ValidationError validate(String[] values) {
				for (String value : values) {
					if(value == null || value.isEmpty()) continue;
					try {
						Date thisTime = timeFormatter.get().parse(value);
						if(thisTime.after(maxTime)) 
							return new ValidationError(ValidationErrorType.VALUE_OUT_OF_BOUNDS,value);
					} catch (ParseException e) {	}
				}
				return null;
			}
		};
	}
	
	/**
	 * Membership is whatever the collection's contains decides; empty strings are not skipped, so
	 * an empty value fails unless the collection holds it.
	 */
	public static ValidationRule valueIn(Collection<String> allowedValues) {
		return new ValidationRule() {
			@Override
			public ValidationError validate(String[] values) {
				for (String value : values) {
					if(!allowedValues.contains(value))
						return new ValidationError(ValidationErrorType.UNEXPECTED_VALUE,value);
				}
				return null;
			}
		};
	}
	
	public static ValidationRule matchPattern(String pattern) {
		return new ValidationRule() {
			@Override
			public ValidationError validate(String[] values) {
				// Anchors are added only where missing, and the regex is rebuilt on each call,
				// e.g. [0-9]+ becomes ^[0-9]+$; String.matches already requires the whole value to
				// match.
				String regex = pattern;
				if(!regex.startsWith("^")) regex = "^"+regex;
				if(!regex.endsWith("$")) regex = regex+"$";
				
				for (String value : values) {
					if(value == null || value.isEmpty()) continue;
					if(!value.matches(regex))
						return new ValidationError(ValidationErrorType.PATTERN_MISMATCH,value);
				}
				return null;
			}
		};
	}
	
	/**
	 * Every value counts, empty ones included, and a value exactly maxlength characters long
	 * passes.
	 */
	public static ValidationRule maxLength(int maxlength) {
		return new ValidationRule() {
			@Override
			public ValidationError validate(String[] values) {
				for (String value : values) {
					if(value.length()>maxlength)
						return new ValidationError(ValidationErrorType.OVERSIZED_LENGTH,value);
				}
				return null;
			}
		};
	}
	
	/**
	 * Unlike the date bounds, a value that does not parse gives NOT_A_NUMBER here; the bound is
	 * inclusive, so with min 0, "0" passes and "-0,5" is read as -0.5 and rejected.
	 */
	public static ValidationRule minNumber(float min) {
		return new ValidationRule() {
			@Override
			public ValidationError validate(String[] values) {
				for (String value : values) {
					if(value == null || value.isEmpty()) continue;
					try {
						float val = Float.parseFloat(value.replace(",", "."));
						if(val<min)
							return new ValidationError(ValidationErrorType.VALUE_OUT_OF_BOUNDS,value);
					} catch (NumberFormatException ex) {
						return new ValidationError(ValidationErrorType.NOT_A_NUMBER,value);
					}
				}
				return null;
			}
		};
	}
	
	/**
	 * Works like minNumber with the comparison reversed, so with max 10, "10,0" passes and "10.5"
	 * is out of bounds.
	 */
	public static ValidationRule maxNumber(float max) {
		return new ValidationRule() {
			@Override
			public ValidationError validate(String[] values) {
				for (String value : values) {
					if(value == null || value.isEmpty()) continue;
					try {
						float val = Float.parseFloat(value.replace(",", "."));
						if(val>max)
							return new ValidationError(ValidationErrorType.VALUE_OUT_OF_BOUNDS,value);
					} catch (NumberFormatException ex) {
						return new ValidationError(ValidationErrorType.NOT_A_NUMBER,value);
					}
				}
				return null;
			}
		};
	}

}

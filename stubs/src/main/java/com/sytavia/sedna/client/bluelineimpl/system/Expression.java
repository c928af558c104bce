/*
 * Stand-in for the document server's client API: a query condition, and the parser for expression strings
 * (attribute tokens, =, <>, <, >, <=, >=, LIKE, NOT LIKE, IS [NOT] NULL, AND, OR, NOT, parentheses,
 * '...' literals with '' escaping, * wildcards, FULLTEXT('term') and the HOTSPOTS flag).
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IQueryExpression;

abstract class Expression implements IQueryExpression {
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}_]+");

	/** Whether the document meets the condition; matched full-text words are added to words. */
	abstract boolean matches(Document doc, Set<String> words);

	/** Whether the expression asks for hot spots (the HOTSPOTS flag). */
	boolean hotSpots() {
		return false;
	}

	/** A condition on a descriptor's values. */
	static class Compare extends Expression {
		final Descriptor descriptor;
		final String operator;
		final List<String> values;

		Compare(Descriptor descriptor, String operator, List<String> values) {
			this.descriptor = descriptor;
			this.operator = operator.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
			this.values = values;
		}

		boolean matches(Document doc, Set<String> words) {
			if (descriptor.fulltext) {
				boolean any = false;
				for (String v : values) {
					any |= fullTextMatches(doc.fullText(), v, words);
				}
				return operator.equals("<>") || operator.equals("!=") || operator.equals("NOT LIKE") ? !any : any;
			}
			ValueDescriptor vd = (ValueDescriptor) doc.getDescriptor(descriptor);
			List<String> docValues = new ArrayList<String>();
			List<Object> raw = new ArrayList<Object>();
			if (vd != null) {
				for (Value v : vd.values()) {
					String s = v.getStringRepresentation();
					if (s != null && s.length() > 0) {
						docValues.add(s);
						raw.add(v.raw());
					}
				}
			}
			if (operator.equals("IS NULL")) {
				return docValues.isEmpty();
			}
			if (operator.equals("IS NOT NULL")) {
				return !docValues.isEmpty();
			}
			boolean negated = operator.equals("<>") || operator.equals("!=") || operator.equals("NOT LIKE");
			if (negated && docValues.isEmpty()) {
				return false;
			}
			for (String pattern : values) {
				for (int i = 0; i < docValues.size(); i++) {
					if (compares(raw.get(i), docValues.get(i), pattern)) {
						return !negated;
					}
				}
			}
			return negated;
		}

		private boolean compares(Object raw, String value, String pattern) {
			if (pattern == null) {
				return false;
			}
			if (operator.equals("=") || operator.equals("LIKE") || operator.equals("<>") || operator.equals("!=") || operator.equals("NOT LIKE")) {
				if (raw instanceof Date && pattern.indexOf('*') < 0 && pattern.length() < value.length()) {
					value = value.substring(0, pattern.length());
				}
				return wildcard(pattern).matcher(value).matches();
			}
			int c;
			if (raw instanceof Long) {
				try {
					c = ((Long) raw).compareTo(Long.valueOf(pattern.trim()));
				} catch (NumberFormatException e) {
					return false;
				}
			} else {
				if (raw instanceof Date && pattern.length() < value.length()) {
					value = value.substring(0, pattern.length());
				}
				c = value.compareToIgnoreCase(pattern);
			}
			if (operator.equals("<")) {
				return c < 0;
			} else if (operator.equals("<=")) {
				return c <= 0;
			} else if (operator.equals(">")) {
				return c > 0;
			} else if (operator.equals(">=")) {
				return c >= 0;
			}
			throw new BlueLineException("Unknown operator: " + operator);
		}

		@Override
		public String toString() {
			if (operator.startsWith("IS ")) {
				return descriptor.queryLiteral + " " + operator;
			}
			StringBuilder sb = new StringBuilder();
			for (String v : values) {
				sb.append(sb.length() == 0 ? "" : " OR ").append(descriptor.queryLiteral).append(' ').append(operator).append(' ').append(quote(v));
			}
			return values.size() > 1 ? "(" + sb + ")" : sb.toString();
		}
	}

	/** FULLTEXT('term'). */
	static class FullText extends Expression {
		final String term;

		FullText(String term) {
			this.term = term;
		}

		boolean matches(Document doc, Set<String> words) {
			return fullTextMatches(doc.fullText(), term, words);
		}

		@Override
		public String toString() {
			return "FULLTEXT(" + quote(term) + ")";
		}
	}

	/** AND / OR of two conditions. */
	static class Junction extends Expression {
		final Expression left;
		final Expression right;
		final boolean and;

		Junction(Expression left, Expression right, boolean and) {
			this.left = left;
			this.right = right;
			this.and = and;
		}

		boolean matches(Document doc, Set<String> words) {
			// Both sides are evaluated so that all matched full-text words are collected.
			boolean l = left.matches(doc, words);
			boolean r = right.matches(doc, words);
			return and ? l && r : l || r;
		}

		@Override
		boolean hotSpots() {
			return left.hotSpots() || right.hotSpots();
		}

		@Override
		public String toString() {
			return "(" + left + (and ? " AND " : " OR ") + right + ")";
		}
	}

	static class Not extends Expression {
		final Expression inner;

		Not(Expression inner) {
			this.inner = inner;
		}

		boolean matches(Document doc, Set<String> words) {
			return !inner.matches(doc, new LinkedHashSet<String>());
		}

		@Override
		boolean hotSpots() {
			return inner.hotSpots();
		}

		@Override
		public String toString() {
			return "NOT " + inner;
		}
	}

	/** Matches every document; carries the HOTSPOTS flag. */
	static class True extends Expression {
		final boolean hotSpots;

		True(boolean hotSpots) {
			this.hotSpots = hotSpots;
		}

		boolean matches(Document doc, Set<String> words) {
			return true;
		}

		@Override
		boolean hotSpots() {
			return hotSpots;
		}

		@Override
		public String toString() {
			return hotSpots ? "HOTSPOTS" : "TRUE";
		}
	}

	static String quote(String s) {
		return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
	}

	/** A case-insensitive pattern where * (or %) stands for any text and ? for one character. */
	static Pattern wildcard(String pattern) {
		StringBuilder sb = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*' || c == '%') {
				sb.append(".*");
			} else if (c == '?') {
				sb.append('.');
			} else {
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	/**
	 * Whether every word of the term (with wildcards) occurs as a word of the text. The text's matching
	 * words are added to found.
	 */
	static boolean fullTextMatches(String text, String term, Set<String> found) {
		if (term == null || text.length() == 0) {
			return false;
		}
		List<String> termWords = new ArrayList<String>();
		for (String w : term.trim().split("[\\s\"]+")) {
			if (w.length() > 0) {
				termWords.add(w);
			}
		}
		if (termWords.isEmpty()) {
			return false;
		}
		Set<String> hits = new LinkedHashSet<String>();
		for (String tw : termWords) {
			Pattern p = wildcard(tw);
			boolean any = false;
			Matcher m = WORD.matcher(text);
			while (m.find()) {
				if (p.matcher(m.group()).matches()) {
					hits.add(m.group());
					any = true;
				}
			}
			if (!any) {
				return false;
			}
		}
		found.addAll(hits);
		return true;
	}

	/** Parses an expression string; attribute tokens are resolved against the descriptors. */
	/** An expression string as it was given: kept as text, parsed (and a bad one refused) when a query runs it. */
	static class Text extends Expression {
		final String text;
		private final Collection<Descriptor> descriptors;
		private Expression parsed;

		Text(String text, Collection<Descriptor> descriptors) {
			this.text = text;
			this.descriptors = descriptors;
		}

		private Expression parsed() {
			if (parsed == null) {
				parsed = parse(text, descriptors);
			}
			return parsed;
		}

		boolean matches(Document doc, Set<String> words) {
			return parsed().matches(doc, words);
		}

		@Override
		boolean hotSpots() {
			return parsed().hotSpots();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	static Expression parse(String text, Collection<Descriptor> descriptors) {
		if (text == null) {
			throw new BlueLineException("No expression given");
		}
		return new Parser(text, descriptors).parseAll();
	}

	private static class Parser {
		private final String s;
		private final Collection<Descriptor> descriptors;
		private int pos;
		private boolean hotSpots;

		Parser(String s, Collection<Descriptor> descriptors) {
			this.s = s;
			this.descriptors = descriptors;
		}

		Expression parseAll() {
			Expression e = atEnd() ? new True(false) : parseOr();
			skip();
			if (pos < s.length() && s.charAt(pos) == ';') {
				pos++;
				skip();
			}
			if (pos < s.length()) {
				throw error("unexpected text");
			}
			return hotSpots ? new Junction(e, new True(true), true) : e;
		}

		private Expression parseOr() {
			Expression e = parseAnd();
			while (keyword("OR")) {
				if (atEnd()) {
					break;
				}
				e = new Junction(e, parseAnd(), false);
			}
			return e;
		}

		private Expression parseAnd() {
			Expression e = parseUnary();
			while (keyword("AND")) {
				if (atEnd()) {
					break;
				}
				e = new Junction(e, parseUnary(), true);
			}
			return e;
		}

		private Expression parseUnary() {
			skip();
			if (keyword("NOT")) {
				return new Not(parseUnary());
			}
			if (peek('(')) {
				pos++;
				Expression e = parseOr();
				expect(')');
				return e;
			}
			if (keyword("FULLTEXT")) {
				boolean paren = peek('(');
				if (paren) {
					pos++;
				}
				skip();
				if (peek('=')) {
					pos++;
				} else {
					keyword("LIKE");
				}
				String term = literal();
				if (paren) {
					expect(')');
				}
				return new FullText(term);
			}
			return predicate();
		}

		private Expression predicate() {
			Descriptor d = attribute();
			skip();
			String op;
			if (keyword("IS")) {
				op = keyword("NOT") ? "IS NOT NULL" : "IS NULL";
				if (!keyword("NULL")) {
					throw error("NULL expected");
				}
				return new Compare(d, op, new ArrayList<String>());
			}
			if (keyword("NOT")) {
				if (!keyword("LIKE")) {
					throw error("LIKE expected");
				}
				op = "NOT LIKE";
			} else if (keyword("LIKE")) {
				op = "LIKE";
			} else {
				op = null;
				for (String o : new String[] { "<>", "!=", "<=", ">=", "=", "<", ">" }) {
					if (s.startsWith(o, pos)) {
						op = o;
						pos += o.length();
						break;
					}
				}
				if (op == null) {
					throw error("operator expected");
				}
			}
			List<String> values = new ArrayList<String>();
			values.add(literal());
			return new Compare(d, op, values);
		}

		/** An attribute token: query literal, short name, display string (may hold spaces), name or id. */
		private Descriptor attribute() {
			skip();
			String token;
			if (peek('"') || peek('[')) {
				char close = s.charAt(pos) == '"' ? '"' : ']';
				int end = s.indexOf(close, pos + 1);
				if (end < 0) {
					throw error("unclosed attribute name");
				}
				token = s.substring(pos + 1, end);
				pos = end + 1;
			} else {
				int start = pos;
				while (pos < s.length() && !operatorAhead()) {
					pos++;
				}
				token = s.substring(start, pos).trim();
			}
			if (token.length() == 0) {
				throw error("attribute expected");
			}
			for (Descriptor d : descriptors) {
				if (d.isNamedBy(token)) {
					return d;
				}
			}
			throw new BlueLineException("Unknown attribute '" + token + "' in expression: " + s);
		}

		private boolean operatorAhead() {
			char c = s.charAt(pos);
			if (c == '=' || c == '<' || c == '>' || c == '!' || c == '\'' || c == '(' || c == ')') {
				return true;
			}
			if (pos > 0 && Character.isWhitespace(s.charAt(pos - 1))) {
				for (String k : new String[] { "LIKE", "IS", "NOT" }) {
					if (wordAt(k, pos)) {
						return true;
					}
				}
			}
			return false;
		}

		private String literal() {
			skip();
			if (peek('\'')) {
				StringBuilder sb = new StringBuilder();
				pos++;
				while (true) {
					if (pos >= s.length()) {
						throw error("unclosed literal");
					}
					char c = s.charAt(pos++);
					if (c == '\'') {
						if (pos < s.length() && s.charAt(pos) == '\'') {
							sb.append('\'');
							pos++;
						} else {
							return sb.toString();
						}
					} else {
						sb.append(c);
					}
				}
			}
			int start = pos;
			while (pos < s.length() && !Character.isWhitespace(s.charAt(pos)) && s.charAt(pos) != ')' && s.charAt(pos) != ';') {
				pos++;
			}
			if (start == pos) {
				throw error("value expected");
			}
			return s.substring(start, pos);
		}

		private boolean wordAt(String word, int at) {
			int end = at + word.length();
			return s.regionMatches(true, at, word, 0, word.length())
					&& (end >= s.length() || !Character.isLetterOrDigit(s.charAt(end)) && s.charAt(end) != '_');
		}

		/** Skips white space and the HOTSPOTS flag, which may stand anywhere between tokens. */
		private void skip() {
			while (true) {
				while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
					pos++;
				}
				if (wordAt("HOTSPOTS", pos)) {
					hotSpots = true;
					pos += "HOTSPOTS".length();
				} else {
					return;
				}
			}
		}

		private boolean keyword(String k) {
			skip();
			if (wordAt(k, pos)) {
				pos += k.length();
				return true;
			}
			return false;
		}

		private boolean peek(char c) {
			skip();
			return pos < s.length() && s.charAt(pos) == c;
		}

		private boolean atEnd() {
			skip();
			return pos >= s.length() || s.charAt(pos) == ')' || s.charAt(pos) == ';';
		}

		private void expect(char c) {
			if (!peek(c)) {
				throw error("'" + c + "' expected");
			}
			pos++;
		}

		private BlueLineException error(String what) {
			return new BlueLineException("Cannot parse expression at " + pos + " (" + what + "): " + s);
		}
	}
}

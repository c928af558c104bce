/*
 * Tests the wiki form layer: Wikiform compiles tag markup into HTML and a validator,
 * FormDataInterpreter turns request parameters into a FormDataModel, and JsonConverter serializes
 * that model. Tag kinds seen here: {! !} defines and outputs an element, {? ?} defines it
 * silently, {& &} outputs an earlier definition, and {= =} opens or closes groups. The faults
 * helper chains interpret, compile and validate, and flattens the errors into one sorted string,
 * so expectations do not depend on error order.
 */
package com.sytavia.cubewiki.wiki.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.conversion.JsonConverter;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.FormDataInterpreter;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.FormDataModel;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.TableItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.validation.ValidationError;
import com.sytavia.cubewiki.wiki.forms.formelements.InputElement;

/** The rules under form pages: tag syntax, the validators, reading request data and the JSON form of it. */
public class FormRulesTest {

	/** Request parameters from name/value pairs; a value "a;b" gives two values. */
	private static Map<String, String[]> params(String... pairs) {
		// Splitting "r;g" gives two values; an empty value splits to one empty string, which the
		// validator treats as missing.
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1].split(";"));
		}
		return map;
	}

	/** The faults of posting these fields to the form, each "item:TYPE" or "table#line.item:TYPE", sorted. */
	private static String faults(String form, String... pairs) throws Exception {
		// A TreeSet sorts and removes duplicates; its toString gives e.g. "[a:MISSING_VALUE,
		// b:MISSING_VALUE]".
		TreeSet<String> faults = new TreeSet<String>();
		FormDataModel data = FormDataInterpreter.interpret(params(pairs));
		for (ValidationError e : Wikiform.compile(form).createFormValidator().validate(data).getErrors()) {
			faults.add((e.getTableName() == null ? "" : e.getTableName() + "#" + e.getTableLine() + ".") + e.getItemName() + ":" + e.getErrorType());
		}
		return faults.toString();
	}

	@Test
	public void tagsDefineOutputAndReferenceElements() throws Exception {
		// Parameter names ignore case: the duplicate Required renders once and MaxLength renders
		// as maxlength. x=y=z keeps "y" as x's value, and x is not rendered as an attribute.
		Wikiform form = Wikiform.compile("{! txt | a | required | MaxLength = 5 | Required | x=y=z !}");
		assertEquals("<input class=\"wf_txt\" type=\"text\" name=\"wf_a\" required maxlength=\"5\" >", form.render().trim());
		InputElement a = form.getInputElements().get(0);
		// A flag given without a value, such as Required, reads back as the empty string.
		assertEquals(Arrays.asList("5", "", "y"), Arrays.asList(a.getParameter("maxlength"), a.getParameter("Required"), a.getParameter("x")));
		// An explicit empty value still renders its attribute.
		assertEquals("<input class=\"wf_txt\" type=\"text\" name=\"wf_p\" placeholder=\"\" >", Wikiform.compile("{!txt|p|placeholder=!}").render());

		String num = "<input class=\"wf_num\" type=\"number\" name=\"wf_n\" min=\"0\" >";
		// The {? ?} definition produces no output; each reference renders the full element again.
		assertEquals("x" + num + num, Wikiform.compile("{?num|n|min=0?}x{&n&}{&n&}").render());
		// +r@Red gives value r with label Red; without @ the label is the value itself.
		assertEquals("<select class=\"wf_lbx\" name=\"wf_c\" ><option value=\"r\" >Red</option><option value=\"g\" >g</option></select>",
				Wikiform.compile("{!lbx|c|+r@Red|+g!}").render());
		// Table columns reuse earlier definitions: qty becomes a number cell with min 1, while the
		// undefined x falls back to a text cell; cell names take the form wf_t:column.
		String table = Wikiform.compile("{?num|qty|min=1?}{!tbl|t|+qty@Q|+x@X!}").render();
		assertTrue(table, table.contains("<th>Q</th><th>X</th>") && table.contains("name=\"wf_t:qty\" min=\"1\" >")
				&& table.contains("<input class=\"wf_txt\" type=\"text\" name=\"wf_t:x\" >"));
	}

	@Test
	public void faultyTagsRenderAsErrorElements() throws Exception {
		// Each faulty tag stays in the output verbatim, wrapped in an error span whose title gives
		// the reason. The reference to n fails because n is only defined after it.
		assertEquals("<span class=\"wf_error\" title=\"Type 'foo' is unknown\">{!foo|a!}</span> "
				+ "<span class=\"wf_error\" title=\"'a:b' is not a valid name (':' is not allowed)\">{!txt|a:b!}</span> "
				+ "<span class=\"wf_error\" title=\"Missing value for name\">{!txt!}</span> "
				+ "<span class=\"wf_error\" title=\"There is no element named 'n'\">{&n&}</span>",
				Wikiform.compile("{!foo|a!} {!txt|a:b!} {!txt!} {&n&}{?num|n?}").render());
	}

	@Test
	public void groupsBecomeFieldsetsAroundCompiledTags() throws Exception {
		// "G1 | required" adds wf_required and a star to the legend; the next group tag closes
		// G1's fieldset before opening G2, and "/" closes the whole cluster div.
		String html = Wikiform.compile("pre{= G1 | required =}A {!txt|a!}{= G2 =}B{= / =}after").render();
		assertTrue(html, html.startsWith("pre<div class=\"wf_cluster\">") && html.endsWith("</div>\nafter"));
		assertTrue(html, html.contains("<fieldset class=\"wf_group wf_required\">\n<legend>G1 *</legend>\nA <input class=\"wf_txt\" type=\"text\" name=\"wf_a\" >"));
		assertTrue(html, html.contains("<fieldset class=\"wf_group\">\n<legend>G2</legend>\nB\n</fieldset>"));
	}

	@Test
	public void requiredCheckBoxListAsksForOneBoxNotEach() throws Exception {
		// required is not rendered on the boxes, since a browser would then demand every box; the
		// validator instead requires at least one checked box.
		String html = Wikiform.compile("{!cbl|k|required|+r|+g!}").render();
		assertTrue(html, html.contains("value=\"r\" >") && html.contains("value=\"g\" >") && !html.contains("required"));
		assertEquals("[k:MISSING_VALUE]", faults("{!cbl|k|required|+r|+g!}"));
		assertEquals("[]", faults("{!cbl|k|required|+r|+g!}", "wf_k", "g"));
	}

	@Test
	public void textAndChoiceRules() throws Exception {
		String form = "{!txt|a|required|pattern=[a-z]+|maxlength=3!}{!txa|b|required!}{!cbx|c|required!}"
				+ "{!lbx|l|+r|+g!}{!lbx|m|multiple|+r|+g!}{!rbl|r|+r|+g!}{!cbl|k|+r|+g!}";
		// With no input only the three required fields fail; empty optional lists pass.
		assertEquals("[a:MISSING_VALUE, b:MISSING_VALUE, c:MISSING_VALUE]", faults(form));
		// Traced: A1 fails the pattern; the empty b is missing; the single-choice l gets two
		// values; b is not an option of m, r or k; the undefined wf_x is reported under x.
		assertEquals("[a:PATTERN_MISMATCH, b:MISSING_VALUE, c:MISSING_VALUE, k:UNEXPECTED_VALUE, l:TOO_MANY_VALUES, m:UNEXPECTED_VALUE, r:UNEXPECTED_VALUE, x:NAME_NOT_FOUND]",
				faults(form, "wf_a", "A1", "wf_b", "", "wf_l", "r;g", "wf_m", "r;b", "wf_r", "b", "wf_k", "g;b", "wf_x", "1"));
		// abcd matches the pattern but exceeds maxlength 3; a radio list gets two values.
		assertEquals("[a:OVERSIZED_LENGTH, r:TOO_MANY_VALUES]", faults(form, "wf_a", "abcd", "wf_b", "t", "wf_c", "on", "wf_l", "g", "wf_r", "r;g"));
		// submit is not reported as an unknown name because the interpreter drops it.
		assertEquals("[]", faults(form, "wf_a", "abc", "wf_b", "t", "wf_c", "on", "wf_l", "g", "wf_m", "r;g", "wf_r", "r", "wf_k", "r;g", "submit", "Save"));
	}

	@Test
	public void numberDateAndTimeRules() throws Exception {
		String form = "{!num|n|required|min=0|max=10!}{!num|f!}{!date|d|min=2020-01-01|max=2020-12-31!}{!time|t|min=08:00|max=18:00!}";
		// Empty d and t are not faults because neither is required.
		assertEquals("[n:MISSING_VALUE]", faults(form, "wf_d", "", "wf_t", ""));
		// Dates must be ISO yyyy-MM-dd and times HH:mm; other spellings are format errors, not
		// bound errors.
		assertEquals("[d:WRONG_FORMAT, n:NOT_A_NUMBER, t:WRONG_FORMAT]", faults(form, "wf_n", "x", "wf_d", "1.1.2020", "wf_t", "noon"));
		// Each value is one step past its bound: 11 > 10, 2021 is after the max, and 07:59 is
		// before 08:00.
		assertEquals("[d:VALUE_OUT_OF_BOUNDS, n:VALUE_OUT_OF_BOUNDS, t:VALUE_OUT_OF_BOUNDS]", faults(form, "wf_n", "11", "wf_d", "2021-01-01", "wf_t", "07:59"));
		// Bounds are inclusive, so 18:00 passes while -1 < 0 fails.
		assertEquals("[n:VALUE_OUT_OF_BOUNDS]", faults(form, "wf_n", "-1", "wf_d", "2020-06-01", "wf_t", "18:00"));
		// Both a decimal point and a decimal comma parse, and min is inclusive for dates and times
		// too.
		assertEquals("[]", faults(form, "wf_n", "9.5", "wf_f", "9,5", "wf_d", "2020-01-01", "wf_t", "08:00"));
		assertEquals("[]", faults(form, "wf_n", "9,5"));
		// Impossible calendar values such as February 30 or minute 75 count as format errors.
		assertEquals("[d:WRONG_FORMAT, t:WRONG_FORMAT]", faults(form, "wf_n", "1", "wf_d", "2020-02-30", "wf_t", "12:75"));
		// Trailing text after a valid date makes it a format error.
		assertEquals("[d:WRONG_FORMAT]", faults(form, "wf_n", "1", "wf_d", "2020-06-01 noon"));
	}

	@Test
	public void tableCellsAreReadIntoRowsAndValidatedPerLine() throws Exception {
		FormDataModel data = FormDataInterpreter.interpret(params("wf_name", "Ann", "wf_t:qty#2", "5", "wf_t:item#2", "Ink", "wf_t:item#0", "Pen",
				"wf_c", "r;g", "submit", "Save", "formname", "Order"));
		// Items come out sorted by name, whatever the map's order.
		assertEquals(Arrays.asList("c", "name", "t"), Arrays.asList(data.getItems().stream().map(i -> i.getName()).toArray()));
		assertEquals(Arrays.asList("r", "g"), Arrays.asList(((DefaultItem) data.getItemByName("c")).getValues()));
		TableItem table = (TableItem) data.getItemByName("t");
		assertEquals(2, table.rowCount());
		assertEquals("Pen", ((DefaultItem) table.getRows()[0].getItemByName("item")).getValues()[0]);
		assertEquals("Ink", ((DefaultItem) table.getRows()[1].getItemByName("item")).getValues()[0]);
		assertEquals("5", ((DefaultItem) table.itemsByName("qty")[1]).getValues()[0]);

		String form = "{?txt|item|required?}{?num|qty|min=1?}{!tbl|t|+item|+qty!}";
		assertEquals("[t#0.item:MISSING_VALUE, t#1.qty:VALUE_OUT_OF_BOUNDS, t#1.z:NAME_NOT_FOUND]",
				faults(form, "wf_t:qty#0", "2", "wf_t:item#3", "Ink", "wf_t:qty#3", "0", "wf_t:z#3", "1"));
		assertEquals("[]", faults(form, "wf_t:item#0", "Pen", "wf_t:qty#0", "1"));
	}

	@Test
	public void jsonRoundTripKeepsItemsTablesAndUmlauts() throws Exception {
		// The empty wf_e and the non-ASCII letters check that both survive serialization.
		FormDataModel data = FormDataInterpreter.interpret(params("wf_name", "J\u00f6rg", "wf_c", "r;g", "wf_e", "",
				"wf_t:item#0", "Pen", "wf_t:qty#0", "3", "wf_t:item#1", "\u00c4pfel"));
		String json = JsonConverter.toJson(data);
		// The model is a JSON array of items; a table item holds rows as an array of arrays of
		// items.
		assertTrue(json, json.startsWith("[{\"") && json.contains("\"name\":\"t\"") && json.contains("\"rows\":[[{"));
		// Parsing and re-serializing must reproduce the same string exactly.
		assertEquals(json, JsonConverter.toJson(JsonConverter.toFormDataModel(json)));
		FormDataModel back = JsonConverter.toFormDataModel(json);
		assertEquals(Arrays.asList("r", "g"), Arrays.asList(((DefaultItem) back.getItemByName("c")).getValues()));
		assertEquals("J\u00f6rg", ((DefaultItem) back.getItemByName("name")).getValues()[0]);
		assertEquals("\u00c4pfel", ((DefaultItem) ((TableItem) back.getItemByName("t")).getRows()[1].getItemByName("item")).getValues()[0]);
		// Row 1 keeps only the item it had; no empty qty is added.
		assertEquals(1, ((TableItem) back.getItemByName("t")).getRows()[1].getItems().size());
	}
}

/*
 * Renders a WikiTableList through CubeHtmlGenerator and compares the exact HTML. The render helper
 * builds a session from a WikiTestSupport request, sets the names and namespace, and renders with
 * tab session t1; li builds the list item expected for each name. Fewer than ten names give one
 * flat ul sorted regardless of case. Ten or more give a three-column table with a heading for each
 * initial letter, and a letter that continues into the next column is headed again.
 */
package com.sytavia.cubewiki.wiki.render;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.WikiTestSupport;
import com.sytavia.cubewiki.wiki.model.WikiTableList;

/** WikiTableList rendered by CubeHtmlGenerator, below and at table-list-count (10). */
public class WikiTableListRenderTest {

	private static String render(String namespace, String... names) throws Exception {
		WebSession session = WebSession.getWebSession(new WikiTestSupport().request("GET", "/"), "test");
		WikiTableList table = new WikiTableList();
		table.setWebSession(session);
		table.setList(new ArrayList<String>(Arrays.asList(names)), namespace);
		StringBuffer buffer = new StringBuffer();
		CubeHtmlGenerator.render(table, buffer, session, "t1");
		return buffer.toString();
	}

	private static String li(String path, String label) {
		return "<li><a href=\"/webcube/wiki/" + path + "?subsession=test&tabsession=t1&subsession=test\" class=\"\">" + label + "</a></li>";
	}

	@Test
	public void belowTheCountAFlatSortedList() throws Exception {
		// The sort ignores case, so apple precedes Banana.
		assertEquals("<ul>" + li("apple", "apple") + li("Banana", "Banana") + "</ul>", render("", "Banana", "apple"));
		// The CATEGORY namespace adds the Category: prefix to the link but not to the label.
		assertEquals("<ul>" + li("Category:Sub", "Sub") + "</ul>", render("CATEGORY", "Sub"));
		assertEquals("<ul>" + li("Sub", "Sub") + "</ul>", render("PAGE", "Sub"));
		// An empty list still yields an empty ul.
		assertEquals("<ul></ul>", render(""));
	}

	@Test
	public void atTheCountColumnsWithLetterHeadings() throws Exception {
		// Ten unsorted names reach the count, switching to the column layout.
		List<String> names = Arrays.asList("Cb", "Ca", "Cc", "Cd", "Da", "Db", "Dc", "Dd", "Ea", "Fa");
		String[] cells = render("", names.toArray(new String[0])).split("</td>");
		// Splitting on </td> leaves three cells plus the closing remainder.
		assertEquals(4, cells.length);
		String td = "<td width=\"33%\">";
		assertEquals("<table width=\"100%\"><tr valign=\"top\">" + td + "<h3>C</h3><ul>" + li("Ca", "Ca") + li("Cb", "Cb") + li("Cc", "Cc")
				+ li("Cd", "Cd") + "</ul>", cells[0]);
		assertEquals(td + "<h3>D</h3><ul>" + li("Da", "Da") + li("Db", "Db") + li("Dc", "Dc") + li("Dd", "Dd") + "</ul>", cells[1]);
		// E and F share the third column, giving a 4, 4, 2 split.
		assertEquals(td + "<h3>E</h3><ul>" + li("Ea", "Ea") + "</ul><h3>F</h3><ul>" + li("Fa", "Fa") + "</ul>", cells[2]);
		assertEquals("</tr></table>", cells[3]);

		// a letter running on into the next column is headed again as continued
		String html = render("", "aa", "ab", "ac", "ad", "ae", "af", "ag", "ah", "ai", "bj", "bk", "bl");
		// Twelve names split 4, 4, 4: aa to ad, ae to ah, then ai followed by bj to bl. A
		// therefore continues into two columns, while B starts once. The split length minus one
		// counts the headings because neither heading ends the HTML.
		assertEquals(html, 2, html.split("<h3>A\\(Forts.\\)</h3>").length - 1);
		assertEquals(html, 1, html.split("<h3>B</h3>").length - 1);
	}
}

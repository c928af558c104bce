/*
 * Saves successive versions of pages through Special:Edit, then checks the Special:History listing
 * and the Special:Diff comparison between two versions. save returns the document id from the
 * redirect, and diff posts two ids as page_1 and page_2 as the admin user. lines flattens the diff
 * table into one compact string, so a whole side-by-side comparison can be checked with a single
 * assertEquals.
 */
package com.sytavia.cubewiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sytavia.evITAWeb.framework.EvitaWebSession;

/** Version history of a page and the difference between two of its versions (Special:History, Special:Diff). */
public class PageHistoryTest {

	/**
	 * Acts as wikiadmin, the user the history rows expect for its saves.
	 */
	private final WikiTestSupport admin = new WikiTestSupport();

	/** Saves the page as that browser's user and returns the document id of the new version. */
	private static String save(WikiTestSupport browser, String topic, String field, String text, String comment) throws Exception {
		// field picks the editor input: "contents" for wiki text, "editor1" for an HTML page;
		// editComment becomes the history comment.
		MockHttpServletResponse response = browser.post("/Special:Edit", "topic", topic, "archiveClassId", "WIKI", field, text,
				"editComment", comment, "save", "Save");
		// String.valueOf turns a missing redirect into "null", so the failing assertion shows it
		// instead of throwing on a null matcher input.
		Matcher m = Pattern.compile("docid=(\\w+)").matcher(String.valueOf(response.getRedirectedUrl()));
		assertTrue(String.valueOf(response.getRedirectedUrl()), m.find());
		return m.group(1);
	}

	private MockHttpServletResponse diff(String topic, String id1, String id2) throws Exception {
		return admin.post("/Special:Diff", "topic", topic, "page_1", id1, "page_2", id2);
	}

	/** The line table of a diff, one row per line: "no text|no text", a deleted line as "no-text", an added as "no+text". */
	private String lines(String topic, String id1, String id2) throws Exception {
		String html = diff(topic, id1, id2).getContentAsString();
		// Each cell is a number cell followed by a class cell wrapping a pre; class red_ marks a
		// deleted line, green_ an added one, and a gap cell has no number.
		Matcher m = Pattern.compile("<td>(\\d*)</td>\\s*<td class=\"(\\w*)\"><pre>([^<]*)</pre></td>").matcher(html);
		StringBuilder rows = new StringBuilder();
		// Cells alternate left and right: an even cell starts a row (with a newline unless first),
		// an odd one is joined with "|". Example: cells (1, alpha) and (1, alpha) give "1 alpha|1
		// alpha", and a gap cell gives " ".
		for (int cell = 0; m.find(); cell++) {
			String mark = "red_".equals(m.group(2)) ? "-" : "green_".equals(m.group(2)) ? "+" : " ";
			rows.append(cell % 2 == 0 ? (cell > 0 ? "\n" : "") : "|").append(m.group(1)).append(mark)
					.append(m.group(3).replace("&nbsp;", "").trim());
		}
		return rows.toString();
	}

	@Test
	public void historyListsVersionsNewestFirstWithFormToDiff() throws Exception {
		String v1 = save(admin, "PHTHistory", "contents", "one", "first <save>");
		String v2 = save(admin, "PHTHistory", "contents", "two", "second");
		// The third version is saved by another user, so the history must show wikiuser for it.
		String v3 = save(new WikiTestSupport("wikiuser"), "PHTHistory", "contents", "three", "third");
		String html = admin.get("/Special:History", "topic", "PHTHistory").getContentAsString();
		assertTrue(html, html.contains("<form method=\"post\" action=\"/webcube/wiki/Special:Diff?topic=PHT"));
		// Whitespace is collapsed to single spaces so one regex can match a whole table row across
		// the original line breaks.
		String rows = html.replaceAll("\\s+", " ");
		// The \1 back-reference requires both radio buttons of a row to carry the same id; groups
		// give id, version, date in dd.mm.yyyy hh:mm form, user and comment.
		Matcher m = Pattern.compile("name=\"page_1\" value=\"(\\w+)\".*?name=\"page_2\" value=\"\\1\".*?>([\\d.]+)</a>[^<]*</td> "
				+ "<td>(\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d)</td> <td>(\\w+)</td> <td>(.*?)</td>").matcher(rows);
		StringBuilder found = new StringBuilder();
		while (m.find()) {
			found.append(m.group(1)).append(' ').append(m.group(2)).append(' ').append(m.group(4)).append(' ').append(m.group(5)).append('\n');
		}
		// Newest first, numbered 3.0 to 1.0, with "<" and ">" in the comment shown as entities.
		assertEquals(v3 + " 3.0 wikiuser third\n" + v2 + " 2.0 wikiadmin second\n" + v1 + " 1.0 wikiadmin first &lt;save&gt;\n", found.toString());
	}

	@Test
	public void historyFormNamesTopicWithSpacesAmpersandAndHash() throws Exception {
		String v1 = save(admin, "PHT A&B #1", "contents", "one", "1");
		String v2 = save(admin, "PHT A&B #1", "contents", "two", "2");
		Matcher m = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"")
				.matcher(admin.get("/Special:History", "topic", "PHT A&B #1").getContentAsString());
		assertTrue(m.find());
		// The action URL is un-escaped from &amp; first, so queryParams splits on real separators;
		// the topic must decode to "PHT A&B #1" exactly.
		String[] params = WikiTestSupport.queryParams(m.group(1).replace("&amp;", "&"));
		assertEquals("topic|PHT A&B #1", params[0] + "|" + params[1]);
		// Diffing under the decoded topic must work: "one" deleted on the left, "two" added on the
		// right.
		assertEquals("1-one|1+two", lines(params[1], v1, v2));
	}

	@Test
	public void wikiTextDiffShowsLinesSideBySideWithMarks() throws Exception {
		String v1 = save(admin, "PHTWiki", "contents", "alpha\nbeta\ngamma", "1");
		String v2 = save(admin, "PHTWiki", "contents", "alpha\ngamma\n<delta>", "2");
		// beta is deleted with a gap on the right, and <delta> is added with a gap on the left,
		// escaped in the pre.
		assertEquals("1 alpha|1 alpha\n2-beta| \n3 gamma|2 gamma\n |3+&lt;delta&gt;", lines("PHTWiki", v1, v2));
	}

	@Test
	public void htmlPageDiffShowsInsertedAndDeletedText() throws Exception {
		// The previous value is kept and written back in finally, so this test leaves the property
		// as it found it.
		String before = EvitaWebSession.getEvitaWebSession(null).getGlobalProperties().getGlobalProperty("htmlPagesEnabled");
		WikiTestSupport.setGlobalProperty("htmlPagesEnabled", "true");
		try {
			String v1 = save(admin, "PHTHtml", "editor1", "<p>Hello old world</p>", "1");
			String v2 = save(admin, "PHTHtml", "editor1", "<p>Hello new world</p>", "2");
			String html = diff("PHTHtml", v1, v2).getContentAsString();
			// An HTML diff marks changed words inline with del and ins spans around the shared
			// text.
			assertTrue(html, html.contains("<span><p>Hello </span><del style=\"background:#ffe6e6;\">old</del><ins style=\"background:#e6ffe6;\">new</ins>"));
			// The page must also hold the reverse marking, "new" deleted and "old" inserted.
			assertTrue(html, html.contains("<del style=\"background:#ffe6e6;\">new</del><ins style=\"background:#e6ffe6;\">old</ins>"));
		} finally {
			WikiTestSupport.setGlobalProperty("htmlPagesEnabled", before);
		}
	}

	@Test
	public void missingOrUnknownVersionGoesBackToHistory() throws Exception {
		String v1 = save(admin, "PHTBack", "contents", "text", "1");
		// The expected target carries subsession=test and an empty tabsession.
		String history = "/webcube/wiki/Special:History?topic=PHTBack&subsession=test&tabsession=";
		// Missing page_2, missing page_1, and an unknown id on either side each redirect back to
		// the history.
		assertEquals(history, admin.post("/Special:Diff", "topic", "PHTBack", "page_1", v1).getRedirectedUrl());
		assertEquals(history, admin.post("/Special:Diff", "topic", "PHTBack", "page_2", v1).getRedirectedUrl());
		assertEquals(history, diff("PHTBack", v1, "D999999").getRedirectedUrl());
		assertEquals(history, diff("PHTBack", "D999999", v1).getRedirectedUrl());
	}

	@Test
	public void diffAlignsAddedDeletedAndChangedRuns() throws Exception {
		String base = save(admin, "PHTAlign", "contents", "a\nb\nc\nd", "1");
		String added = save(admin, "PHTAlign", "contents", "a\nb\nx\ny\nc\nd", "2");
		String deleted = save(admin, "PHTAlign", "contents", "a\nd", "3");
		String changedLonger = save(admin, "PHTAlign", "contents", "a\nB\nB2\nB3\nc\nd", "4");
		String changedShorter = save(admin, "PHTAlign", "contents", "a\nX\nd", "5");
		// Added lines show gaps on the left, and right-hand numbering goes on at 5 and 6 after the
		// two inserts.
		assertEquals("1 a|1 a\n2 b|2 b\n |3+x\n |4+y\n3 c|5 c\n4 d|6 d", lines("PHTAlign", base, added));
		// Deleted lines show gaps on the right, and "d" is numbered 2 there.
		assertEquals("1 a|1 a\n2-b| \n3-c| \n4 d|2 d", lines("PHTAlign", base, deleted));
		// Changed lines are paired side by side (b against B), and the surplus new lines get gaps
		// on the left.
		assertEquals("1 a|1 a\n2-b|2+B\n |3+B2\n |4+B3\n3 c|5 c\n4 d|6 d", lines("PHTAlign", base, changedLonger));
		// When the new run is shorter, b pairs with X and the surplus old line c is deleted
		// against a gap.
		assertEquals("1 a|1 a\n2-b|2+X\n3-c| \n4 d|3 d", lines("PHTAlign", base, changedShorter));
	}
}

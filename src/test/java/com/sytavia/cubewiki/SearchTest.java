/*
 * Checks the quick search at Special:Search and the DMSSEARCH and DMSSUCHE blocks rendered inside
 * pages. Three Srch11 pages are saved once before the class runs and are shared by all tests
 * through the static BROWSER; some tests add Srch22 pages of their own. search folds every answer
 * into one string (the redirect target, or the status code followed by the body), and view can
 * save a page before rendering it with extra parameters such as fulltext.
 */
package com.sytavia.cubewiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sytavia.cubewiki.wiki.handler.CubeWikiServlet;
import com.sytavia.cubewiki.wiki.handler.TopicServlet;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.evITAWeb.framework.EvitaWebSession;

/** Quick search (Special:Search) and [[DMSSEARCH:...]] blocks in pages. */
public class SearchTest {

	private static final WikiTestSupport BROWSER = new WikiTestSupport();

	/**
	 * Prefix of the error text a failing DMSSEARCH block renders.
	 */
	private static final String RED = "<b style=\"color:red\">";

	@BeforeClass
	public static void savePages() throws Exception {
		// Release holds the word, a link containing it, a category and an alias; Relay shares the
		// "Srch11Rel" prefix, and Rest has only the word.
		save("Srch11Release", "Notes with quaggaword here and [[Srch11Quaggaword]]. [[Category:Srch11Cat]] #ALIAS [[Srch11Rel]]");
		save("Srch11Relay", "Relay page.");
		save("Srch11Rest", "Rest page quaggaword.");
	}

	private static void save(String topic, String text) throws Exception {
		MockHttpServletResponse response = BROWSER.post("/Special:Edit", "topic", topic, "version", "NONE", "contents", text,
				"archiveClassId", "WIKI", "save", "Save");
		// A successful save answers with a 302 redirect.
		assertEquals(302, response.getStatus());
	}

	private static String search(String shortcut, String value) throws Exception {
		MockHttpServletResponse response = BROWSER.get("/Special:Search", "quickSearchShortcut", shortcut, "quickSearchValue", value);
		// A redirect yields its URL; otherwise the status is prefixed to the body, so a no-hit
		// search yields just "204".
		return response.getStatus() == 302 ? response.getRedirectedUrl() : response.getStatus() + response.getContentAsString();
	}

	private static String view(String topic, String text, String... params) throws Exception {
		if (text != null) {
			save(topic, text);
		}
		return BROWSER.get("/" + topic, params).getContentAsString();
	}

	private static String link(String topic) {
		// Ends at "?" so the check matches whatever query parameters follow.
		return "<a href=\"/webcube/wiki/" + topic + "?";
	}

	@Test
	public void frameOffersShortcutsOfMainQuickSearch() throws Exception {
		String page = view("Srch11Relay", null);
		assertTrue(page, page.contains("<select name=\"quickSearchShortcut\">"));
		// These are the shortcuts used below: a (alias), c (category), f (full text) and t
		// (title).
		for (String shortcut : new String[] { "a", "c", "f", "t" }) {
			assertTrue(shortcut, page.contains("<option value=\"" + shortcut + "\">"));
		}
	}

	@Test
	public void searchWithoutShortcutListsTitleAndAliasMatches() throws Exception {
		// The trailing "*" makes a prefix match: Release and Relay are found, Rest is not.
		String hits = search("", "Srch11Rel*");
		assertTrue(hits, hits.startsWith("200") && hits.contains(link("Srch11Release")) && hits.contains(link("Srch11Relay")));
		assertFalse(hits, hits.contains("Srch11Rest"));
		// Without "*", only Release is found, through its alias Srch11Rel; no hit answers 204 with
		// an empty body.
		hits = search("", "Srch11Rel");
		assertTrue(hits, hits.contains(link("Srch11Release")) && !hits.contains("Srch11Relay"));
		assertEquals("204", search("", "Srch11Nothing*"));
	}

	/** The result columns are there even when no page view has run renderDmsSearch yet. */
	@Test
	public void quickSearchWithHitsBeforeAnyPageView() throws Exception {
		String name = "com.sytavia.cubewiki.wiki.handler.SearchServlet";
		final byte[] code;
		// Reads the compiled class bytes of the servlet from the classpath.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
			code = IOUtils.toByteArray(in);
		}
		// a fresh copy of the class, so its static state is as after start
		ClassLoader fresh = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				// Only the servlet is defined from the bytes; every other class comes from the
				// parent loader, so the cast to CubeWikiServlet still works.
				return name.equals(n) ? defineClass(n, code, 0, code.length) : super.loadClass(n, resolve);
			}
		};
		CubeWikiServlet servlet = (CubeWikiServlet) fresh.loadClass(name).newInstance();
		// Calls the handler directly rather than through the browser, then reads the rendered
		// results from the pageContent model object.
		WikiModelView model = servlet.handleRequestInternal(
				BROWSER.request("GET", "/Special:Search", "quickSearchValue", "Srch11Rel*"), new MockHttpServletResponse());
		assertTrue(String.valueOf(model.getObject("pageContent")).contains(link("Srch11Relay")));
	}

	@Test
	public void shortcutsGoStraightToPage() throws Exception {
		// t opens the exact title, a redirects to the page holding the alias, and c opens the
		// category page.
		assertTrue(search("t", "Srch11Relay").startsWith("/webcube/wiki/Srch11Relay?"));
		String alias = search("a", "Srch11Rel");
		assertTrue(alias, alias.startsWith("/webcube/wiki/Srch11Release?") && alias.contains("redirectedfromtopic=Srch11Rel"));
		assertTrue(search("c", "Srch11Cat").startsWith("/webcube/wiki/Category:Srch11Cat?"));
		// intab=1 is carried into the redirect after the session parameters.
		assertEquals("/webcube/wiki/Category:Srch11Cat?subsession=test&tabsession=null&intab=1", BROWSER.get("/Special:Search",
				"quickSearchShortcut", "c", "quickSearchValue", "Srch11Cat", "intab", "1").getRedirectedUrl());
	}

	/** Titles with a dollar sign or markup are listed as stored; the icon links stay links. */
	@Test
	public void quickSearchListsTitlesAsStored() throws Exception {
		save("Srch22 Cost$1", "Cost page.");
		// The title itself contains an anchor tag and entities, so the hit list must show it as
		// stored, not as markup.
		save("Srch22 <a href=\"Srch11Rest\">&lt;b&gt;Bold&lt;/b&gt;</a>", "Bold page.");
		String hits = search("", "Srch22*");
		// The dollar sign stays literal in the icon link's href.
		assertTrue(hits, hits.contains(link("Srch22 Cost$1") + "subsession=test&amp;tabsession=null\"><img src=\"/webcube/images/"));
		// The markup title is listed as numeric character entities and never rendered as bold.
		assertTrue(hits, hits.contains("&#60;b&#62;Bold&#60;/b&#62;</a></td>") && !hits.contains("<b>Bold</b>"));
	}

	@Test
	public void fullTextSearchListsSnippetsAndMarksWordInPage() throws Exception {
		String hits = search("f", "quaggaword");
		// A full-text hit links to the page with the search word as the fulltext parameter, and
		// its snippet marks the word with a hotspot span.
		assertTrue(hits, hits.contains(link("Srch11Rest") + "subsession=test&amp;tabsession=null&amp;fulltext=quaggaword\""));
		assertTrue(hits, hits.contains("Rest page <span class=\"hotspot\">quaggaword</span>."));
		assertTrue(hits, hits.contains(link("Srch11Release")) && !hits.contains("Srch11Relay"));
		String page = view("Srch11Rest", null, "fulltext", "quaggaword");
		// Opening the page with fulltext marks the word with a highlighted span.
		assertTrue(page, page.contains("Rest page <span class='highlighted'>quaggaword</span>."));
	}

	@Test
	public void highlightingLeavesTagsAlone() throws Exception {
		String page = view("Srch11Release", null, "fulltext", "quaggaword");
		assertTrue(page, page.contains("Notes with <span class='highlighted'>quaggaword</span> here"));
		// The match ignores case: "Quaggaword" inside the link text is marked too.
		assertTrue(page, page.contains("Srch11<span class='highlighted'>Quaggaword</span></a>"));
		// No span may land inside a tag's markup, i.e. between a "<" and its ">".
		assertFalse(page, page.matches("(?s).*<[^>]*<span.*"));
	}

	/** A term inside the tag markers, and a tag with a dollar sign, leave the tags whole. */
	@Test
	public void highlightingKeepsTagsWithMarkerTextOrDollar() throws Exception {
		String page = view("Srch22Tag", "A tag word and [[Srch22Tag$Page]] link.", "fulltext", "tag");
		// "tag" is marked in the text only, and the href with "$" stays whole.
		assertTrue(page, page.contains("<p>A <span class='highlighted'>tag</span> word and <a ") && page.contains("href=\"/webcube/wiki/Srch22Tag$Page?"));
		assertFalse(page, page.contains("tag_") || page.matches("(?s).*<[^>]*<span.*"));
		// parts of a composite term: an empty one (doubled space) is skipped; a tag with "$" comes back whole
		Method highlight = TopicServlet.class.getDeclaredMethod("highlightRenderedText", String.class, List.class);
		highlight.setAccessible(true);
		assertEquals("<a href=\"/zebra$1\"><span class='highlighted'>Zebra</span></a> <span class='highlighted'>word</span>",
				highlight.invoke(new TopicServlet(), "<a href=\"/zebra$1\">Zebra</a> word", Arrays.asList("zebra - word")));
	}

	@Test
	public void dmsSearchShowsOrderedLimitedTable() throws Exception {
		// Srch11Re* matches three titles; sorted ascending they are Relay, Release, Rest, and
		// hitLimit=2 keeps the first two.
		String page = view("Srch11Table", "Hits:\n[[DMSSEARCH:##Title## LIKE 'Srch11Re*'|searchClass=WikiSearch|orderBy=Title,asc|hitLimit=2]]\nend");
		assertTrue(page, page.contains("<table class=\"wikitable\">") && !page.contains("Srch11Rest"));
		assertTrue(page, page.indexOf("<td>Srch11Relay</td>") > 0 && page.indexOf("<td>Srch11Relay</td>") < page.indexOf("<td>Srch11Release</td>"));
		// A dateFrom in the far future finds nothing; DMSSUCHE with a range covering the saves
		// finds Rest; a dateTo in the past finds nothing.
		page = view("Srch11Dates", "A\n[[DMSSEARCH:##Title## LIKE 'Srch11Rel*'|searchClass=WikiSearch|dateFrom=29990101]]\n"
				+ "B\n[[DMSSUCHE:##Title## LIKE 'Srch11Rest'|searchClass=WikiSearch|dateFrom=20000101|dateTo=29991231]]\n"
				+ "C\n[[DMSSEARCH:##Title## LIKE 'Srch11Relay'|searchClass=WikiSearch|dateTo=20000101]]\nend");
		assertTrue(page, page.contains("<p>A\nNothing was found.</p>") && page.contains("<td>Srch11Rest</td>")
				&& page.contains("<p>C\nNothing was found.</p>"));
	}

	@Test
	public void dmsSearchMistakesAnswerInRed() throws Exception {
		// Three failing blocks: one lacks searchClass, one names an unknown class, and one has a
		// malformed condition.
		String page = view("Srch11Errors", "A\n[[DMSSEARCH:##Title## LIKE 'Srch11A*'|hitLimit=2]]\n"
				+ "B\n[[DMSSEARCH:##Title## LIKE 'Srch11B*'|searchClass=Srch11NoClass]]\n"
				+ "C\n[[DMSSEARCH:##Title## LIKKE 'Srch11C*' (|searchClass=WikiSearch]]\nend");
		assertTrue(page, page.contains("A\n" + RED + "The search has no search class (searchClass=...).</b>"));
		assertTrue(page, page.contains("B\n" + RED + "The search class was not found.</b>"));
		assertTrue(page, page.contains("C\n" + RED + "The search could not be run.</b>"));
	}

	@Test
	public void dmsSearchOptionParsing() throws Exception {
		// keys in any case, entries without "=" skipped, no direction = descending, bad limit and
		// date ignored, date 0 = open
		String page = view("Srch11Options", "[[DMSSUCHE:##Title## LIKE 'Srch11Re*'|SEARCHCLASS=WikiSearch|flag|ORDERBY=Title"
				+ "|hitLimit=many|DateFrom=0|dateTo=someday]]\nA\n[[DMSSEARCH:##Title## LIKE 'Srch11Relay']]\nend");
		// No direction means descending, so the order is Rest, Release, Relay; the unreadable
		// hitLimit is ignored, so all three appear.
		int rest = page.indexOf("<td>Srch11Rest</td>"), release = page.indexOf("<td>Srch11Release</td>");
		assertTrue(page, rest > 0 && rest < release && release < page.indexOf("<td>Srch11Relay</td>"));
		// a block without options runs no search
		assertTrue(page, page.contains("<p>A\nNothing was found.</p>"));
	}

	/** Each block and the quick search after it show their own columns; a full-text block without options runs no search. */
	@Test
	public void dmsSearchBlocksKeepTheirOwnColumns() throws Exception {
		String page = view("Srch22Blocks", "A\n[[DMSSEARCH:##Title## LIKE 'Srch11Relay'|searchClass=WikiAliasSearch]]\n"
				+ "B\n[[DMSSEARCH:##Title## LIKE 'Srch11Rest'|searchClass=WikiSearch]]\nC\n[[DMSSEARCH:FULLTEXT 'quaggaword' HOTSPOTS]]\nend");
		// Only block A uses WikiAliasSearch, so the Alias header must appear before "B" and
		// nowhere after it.
		int second = page.indexOf("<p>B");
		assertTrue(page, page.indexOf("<th>Alias</th>") > 0 && page.indexOf("<th>Alias</th>") < second && page.indexOf("<th>Alias</th>", second) < 0);
		assertTrue(page, page.contains("<p>C\nNothing was found.</p>"));
		// After rendering an alias-column block, the quick search must still show its own columns:
		// Creation date, not Alias.
		view("Srch22Alias", "[[DMSSEARCH:##Title## LIKE 'Srch11Relay'|searchClass=WikiAliasSearch]]");
		String hits = search("", "Srch11Rel*");
		assertTrue(hits, hits.contains("<th>Creation date</th>") && !hits.contains("<th>Alias</th>"));
	}

	/** On an HTML page the hits' text stays escaped; links, icons and hot spot marks work. */
	@Test
	public void dmsSearchOnHtmlPageKeepsDocumentTextEscaped() throws Exception {
		// The stored text holds escaped markup that must stay escaped in search hits.
		save("Srch22Markup", "srch22mark shows &lt;b&gt;bold&lt;/b&gt; as text");
		// The previous property value is restored in finally.
		String before = EvitaWebSession.getEvitaWebSession(null).getGlobalProperties().getGlobalProperty("htmlPagesEnabled");
		WikiTestSupport.setGlobalProperty("htmlPagesEnabled", "true");
		try {
			BROWSER.post("/Special:Edit", "topic", "Srch22Html", "version", "NONE", "archiveClassId", "WIKI",
					"editor1", "<p>[[DMSSEARCH:FULLTEXT 'srch22mark' HOTSPOTS|searchClass=WikiSearch]]</p>", "save", "Save");
			String page = BROWSER.get("/Srch22Html").getContentAsString();
			// In the hit snippet the escaped markup comes out as numeric entities beside the
			// hotspot mark.
			assertTrue(page, page.contains("<span class=\"hotspot\">srch22mark</span> shows &#60;b&#62;bold&#60;/b&#62; as text"));
			assertTrue(page, page.contains(link("Srch22Markup") + "subsession=test&amp;tabsession=null&amp;fulltext=srch22mark\"><img src="));
			// The HTML page itself is also a hit, and its own source is shown escaped with the
			// word marked.
			assertTrue(page, page.contains("&lt;p&gt;[[DMSSEARCH:FULLTEXT &#39;<span class=\"hotspot\">srch22mark</span>&#39;"));
		} finally {
			WikiTestSupport.setGlobalProperty("htmlPagesEnabled", before);
		}
	}
}

/*
 * Drives the wiki servlet through WikiTestSupport requests. Pages are saved through the edit form,
 * then fetched, and their HTML or XML is checked for category listings, template inclusion, the
 * sidebar menu, document-id redirects and the XML export. Tests that change the global
 * wiki.sidebar property put the old value back in a finally block, so the menu does not carry over
 * into other tests.
 */
package com.sytavia.cubewiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sytavia.evITAWeb.framework.EvitaWebSession;

/** Category pages, templates, the user menu, links by document id and the XML view. */
public class CategoryTemplateMenuTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own WikiTestSupport.
	 */
	private final WikiTestSupport wiki = new WikiTestSupport();

	/** Saves a page as the edit form does; returns its document id. */
	private String save(String topic, String text) throws Exception {
		MockHttpServletResponse response = wiki.post("/Special:Edit", "topic", topic, "contents", text, "save", "Save",
				"archiveClassId", "WIKI", "version", "NONE");
		assertEquals(302, response.getStatus());
		// Keeps only the docid parameter of the redirect. A redirect without docid= would come
		// back whole, because replaceAll then matches nothing.
		return response.getRedirectedUrl().replaceAll(".*docid=([^&]*).*", "$1");
	}

	private String view(String pathInfo, String... params) throws Exception {
		MockHttpServletResponse response = wiki.get(pathInfo, params);
		assertEquals(200, response.getStatus());
		return response.getContentAsString();
	}

	@Test
	public void categoryPageListsPagesSubcategoriesCountsAndOwnText() throws Exception {
		save("CtmApple", "Apple [[Category:CtmProjects]]");
		save("CtmBanana", "Banana [[Category:CtmProjects]]");
		save("Category:CtmAlpha", "Alpha [[Category:CtmProjects]]");
		save("Category:CtmProjects", "Projects own text");
		String html = view("/Category:CtmProjects");
		assertTrue(html, html.contains("Projects own text"));
		// Only the two plain pages are counted. Category:CtmAlpha is reported as a subcategory,
		// and two pages are listed without letter headings.
		assertTrue(html, html.contains("This category contains 2 page(s)."));
		assertTrue(html, html.contains("<ul><li><a href=\"/webcube/wiki/CtmApple?"));
		assertTrue(html, html.contains("\">CtmApple</a></li><li>"));
		assertFalse(html, html.contains("<h3>"));
		assertTrue(html, html.contains("This category has one subcategory."));
		assertTrue(html, html.contains("<a href=\"/webcube/wiki/Category:CtmAlpha?"));

		// Eleven pages, CtmManyA to CtmManyK ('A' + 10 = 'K'). They all start with C, so the list
		// is split into a table under a C heading that repeats as C(Forts.).
		for (int i = 0; i < 11; i++) {
			save("CtmMany" + (char) ('A' + i), "[[Category:CtmMany]]");
		}
		html = view("/Category:CtmMany");
		assertTrue(html, html.contains("This category contains 11 page(s)."));
		assertTrue(html, html.contains("<table width=\"100%\">"));
		assertTrue(html, html.contains("<h3>C</h3><ul><li><a href=\"/webcube/wiki/CtmManyA?") && html.contains("<h3>C(Forts.)</h3>"));
	}

	@Test
	public void templateShowsRenderedAndInPlace() throws Exception {
		save("Template:CtmGreeting", "Hello from the '''greeting'''");
		assertTrue(view("/Template:CtmGreeting").contains("Hello from the <b>greeting</b>"));
		// {{CtmGreeting}} pulls in Template:CtmGreeting, rendered with its ''' markup turned into
		// <b>.
		save("CtmGreeted", "Before {{CtmGreeting}} after");
		String html = view("/CtmGreeted");
		assertTrue(html, html.contains("Before Hello from the <b>greeting</b> after"));
	}

	@Test
	public void sidebarPageGivesEveryPageItsMenuAndShowsItAlone() throws Exception {
		String before = EvitaWebSession.getEvitaWebSession(null).getGlobalProperties().getGlobalProperty("wiki.sidebar");
		WikiTestSupport.setGlobalProperty("wiki.sidebar", "CtmSidebar");
		try {
			// Menu text in the parser's format: a group with one item whose icon is left out, then
			// a group with no items that must still be shown.
			save("CtmSidebar", "* CtmGroup\n** CtmMenuTarget|Target label|Target caption\n* CtmEmpty");
			// The link carries the session parameters, takes its title from the caption and takes
			// its text from the label.
			String item = "<a href=\"/webcube/wiki/CtmMenuTarget?subsession=test&amp;tabsession=null\" title=\"Target caption\">Target label</a>";
			String html = view("/CtmSomePage");
			assertTrue(html, html.contains("<b>CtmGroup</b>") && html.contains(item) && html.contains("<b>CtmEmpty</b>"));
			// embedSidebar=1 shows the menu without the page frame, hence no tab menu and no quick
			// search.
			html = view("/CtmSidebar", "embedSidebar", "1");
			assertTrue(html, html.contains("<b>CtmGroup</b>") && html.contains(item));
			assertFalse(html, html.contains("tabmenu") || html.contains("quicksearch"));
		} finally {
			WikiTestSupport.setGlobalProperty("wiki.sidebar", before);
		}
	}

	@Test
	public void documentIdRedirectsToItsPage() throws Exception {
		String docid = save("Category:CtmById", "By id");
		MockHttpServletResponse response = wiki.get("/DocumentID:" + docid);
		assertEquals(302, response.getStatus());
		// The redirect writes the namespace in upper case, CATEGORY, although the page was saved
		// as Category.
		assertTrue(response.getRedirectedUrl(), response.getRedirectedUrl().startsWith("/webcube/wiki/CATEGORY:CtmById?"));
		// An unknown id gives a not-found message; its status is not checked.
		String html = wiki.get("/DocumentID:CtmNoSuchId").getContentAsString();
		assertTrue(html, html.contains("Document CtmNoSuchId was not found."));
	}

	@Test
	public void xmlViewExportsMenuSessionAndEnvironment() throws Exception {
		String before = EvitaWebSession.getEvitaWebSession(null).getGlobalProperties().getGlobalProperty("wiki.sidebar");
		WikiTestSupport.setGlobalProperty("wiki.sidebar", "CtmXmlSidebar");
		try {
			save("CtmXmlSidebar", "* CtmXmlGroup\n** CtmXmlTarget|Xml label");
			String xml = view("/Special:XML", "session", "1", "environment", "1");
			assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<menu><group name=\"CtmXmlGroup\" position=\"0\">"));
			// The item has no caption, so caption and name both come out as the label, and the
			// icon comes out as an empty string.
			assertTrue(xml, xml.contains("<item caption=\"Xml label\" icon=\"\" name=\"Xml label\" position=\"0\" url=\"CtmXmlTarget\"/>"));
			assertTrue(xml, xml.contains("<user id=\"U1\" name=\"wikiadmin\"/>"));
			assertTrue(xml, xml.contains("<profile name=\"localhost\" port=\"\" server=\"localhost\" system=\"wiki\"/>"));
			assertTrue(xml, xml.contains("<property key=\"table-list-count\" value=\"10\"/>"));
		} finally {
			WikiTestSupport.setGlobalProperty("wiki.sidebar", before);
		}
	}
}

/*
 * Drives the wiki through WikiTestSupport's mock browser to create, preview, edit and save pages
 * via Special:Edit. Each test then checks the rendered HTML and the descriptor values stored on
 * the saved document. The save helper posts the edit form and takes the new document id from the
 * redirect, and document and values read that id back from DocumentServer under a wikiadmin login.
 * Tests that switch a global property (start page, sidebar, workflow, multi-language) set it back
 * in a finally block, because the property is shared with every later test.
 */
package com.sytavia.cubewiki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.sedna.client.bluelineimpl.system.DocumentServer;
import com.sytavia.sedna.client.bluelineimpl.system.Session;

/** Job 7: open, create, preview, edit and save wiki pages. Titles start with "PE ". */
public class PageEditTest {

	/**
	 * Default browser; the lock test expects its user to be reported as wikiadmin, while
	 * WikiTestSupport("wikiuser") acts as a second user.
	 */
	private final WikiTestSupport browser = new WikiTestSupport();

	/** Posts the text to Special:Edit with the given button; returns the id from the redirect. */
	private String save(String topic, String text, String... more) throws Exception {
		// With null text no "contents" parameter is sent, so the caller supplies the body through
		// more, as the HTML test does with "editor1".
		String[] params = text == null ? new String[] { "topic", topic, "archiveClassId", "WIKI", "save", "Save" }
				: new String[] { "topic", topic, "contents", text, "archiveClassId", "WIKI", "save", "Save" };
		// Extra name/value pairs such as "docid", id are appended after the fixed ones, so a save
		// can name the version it replaces.
		MockHttpServletResponse response = browser.post("/Special:Edit", concat(params, more));
		String url = response.getRedirectedUrl();
		// The response body is the failure message, so a save that renders an error page instead
		// of redirecting shows that page in the test output.
		assertNotNull(response.getContentAsString(), url);
		assertTrue(url, url.contains("docid=D"));
		// Keeps only the id, e.g. "/webcube/wiki/X?docid=D42&subsession=test" becomes "D42"; the
		// earlier contains check makes sure a D-id is present for the regex to find.
		return url.replaceAll(".*docid=(D\\d+).*", "$1");
	}

	/**
	 * Returns a new array with a's entries followed by b's; both hold name/value pairs, so the
	 * result stays paired when both lengths are even.
	 */
	private static String[] concat(String[] a, String[] b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Requires status 200, so views that redirect fail here; tests that expect a redirect call
	 * browser.get directly instead.
	 */
	private String view(String topic, String... params) throws Exception {
		MockHttpServletResponse response = browser.get("/" + topic, params);
		assertEquals(200, response.getStatus());
		return response.getContentAsString();
	}

	private static IDocument document(String id) {
		// Logs in again as wikiadmin on each call and loads the document with that session.
		return DocumentServer.getInstance().getDocument4ID(id, DocumentServer.getInstance().login("wikiadmin"));
	}

	/**
	 * Resolves the descriptor definition by its id, then asks the document for its value; null
	 * means the document carries no value for it, which the dropped-values test relies on.
	 */
	private static String[] values(IDocument doc, String descriptorId) {
		DocumentServer server = DocumentServer.getInstance();
		Session session = server.login("wikiadmin");
		IValueDescriptor value = doc.getDescriptor(server.getDescriptor(descriptorId, session));
		return value == null ? null : value.getStringValues();
	}

	@Test
	public void startPageIsTheNamedPage() throws Exception {
		// The page is saved before the property names it, and the finally block sets the property
		// back to null for the other tests.
		save("PE Start", "Start text of PE");
		try {
			WikiTestSupport.setGlobalProperty("wiki.startpage", "PE Start");
			assertTrue(browser.get("/").getContentAsString().contains("Start text of PE"));
		} finally {
			WikiTestSupport.setGlobalProperty("wiki.startpage", null);
		}
	}

	@Test
	public void createSaveAndViewPage() throws Exception {
		// Before any save the view shows the placeholder text and an Edit link into Special:Edit.
		String missing = view("PE Release Notes");
		assertTrue(missing, missing.contains("This page has no content yet."));
		assertTrue(missing, missing.contains("Special:Edit?") && missing.contains(">Edit</a>"));
		String editor = browser.get("/Special:Edit", "topic", "PE_Release_Notes").getContentAsString();
		// The editor on a new page has a View link but no History link, since no version exists
		// yet.
		assertTrue(editor, editor.contains("<textarea name=\"contents\"") && editor.contains(">View</a>") && !editor.contains(">History</a>"));

		// The text holds a heading, a list, a link to a missing page, a self-link, a category, an
		// alias and a section-sign Language link; each of the last three is checked below as a
		// stored descriptor.
		String id = save("PE Release Notes", "= Notes =\n* one\n* two\nSee [[PE Nowhere]] and [[PE Release Notes]].\n"
				+ "[[Category:PE Docs]]\n#ALIAS [[PE RN]]\n[[\u00a7\u00a7Language\u00a7\u00a7:de]]");
		IDocument doc = document(id);
		assertArrayEquals(new String[] { "PE Release Notes" }, values(doc, "Title"));
		assertArrayEquals(new String[] { "PAGE" }, values(doc, "Namespace"));
		assertArrayEquals(new String[] { "PE Docs" }, values(doc, "Category"));
		assertArrayEquals(new String[] { "PE RN" }, values(doc, "Alias"));
		assertArrayEquals(new String[] { "de" }, values(doc, "Language"));

		// The sidebar line "** target|label|tooltip" is expected to render as a link titled "The
		// notes" with the text "PE Notes", under the bold "PE Menu" entry.
		save("PE Sidebar", "* PE Menu\n** PE Release Notes|PE Notes|The notes");
		try {
			WikiTestSupport.setGlobalProperty("wiki.sidebar", "PE Sidebar");
			String page = view("PE Release Notes");
			// A single "=" heading renders as h1 with its text as the span id.
			assertTrue(page, page.contains("<h1><span class=\"mw-headline\" id=\"Notes\">Notes</span></h1>"));
			assertTrue(page, page.contains("<li>one</li>"));
			// A link to a page that does not exist gets the "missing" class and keeps the title
			// unencoded in the href.
			assertTrue(page, page.contains("<a class=\"missing\" href=\"/webcube/wiki/PE Nowhere"));
			assertTrue(page, page.contains("Alias: PE RN") && page.contains(">PE Docs</a>"));
			assertTrue(page, page.contains(">History</a>") && page.contains(">Edit</a>") && page.contains(">View</a>"));
			assertTrue(page, page.contains("<b>PE Menu</b>") && page.contains("title=\"The notes\">PE Notes</a>"));
		} finally {
			// Resets to "Sidebar" rather than null, unlike the start page property above.
			WikiTestSupport.setGlobalProperty("wiki.sidebar", "Sidebar");
		}
	}

	@Test
	public void longTextIsReadBackWithItsUmlauts() throws Exception {
		// 8 bytes, then 2 bytes per umlaut: one umlaut lies across the 65535-byte read buffer.
		char[] umlauts = new char[33000];
		// Worked numbers: 8 + 2 × 33000 = 66008 bytes; the umlaut at index 32763 starts at byte 8
		// + 65526 = 65534, so its two bytes are 65534 and 65535 and it is split across the buffer
		// end.
		Arrays.fill(umlauts, '\u00fc');
		// The trailing " END" makes the contains check fail if the tail of the text is lost.
		String text = "Umlaut: " + new String(umlauts) + " END";
		save("PE Long Umlauts", text);
		assertTrue("text read back whole", view("PE Long Umlauts").contains(text));
	}

	@Test
	public void previewRendersAndSavesNothing() throws Exception {
		String page = browser.post("/Special:Edit", "topic", "PE Preview", "contents", "== Pre ==\n[[Category:PE Pre]]",
				"archiveClassId", "WIKI", "preview", "Preview").getContentAsString();
		assertTrue(page, page.contains("id=\"Pre\">Pre</span></h2>") && page.contains("Category: PE Pre"));
		assertTrue(view("PE Preview").contains("This page has no content yet."));
	}

	@Test
	public void savingAgainMakesANewVersion() throws Exception {
		String first = save("PE Versioned", "first text");
		// Passing the first id as docid saves a new version of the same page; both the id and the
		// version number must change, and the view shows only the newer text.
		String second = save("PE Versioned", "second text", "docid", first);
		assertNotEquals(first, second);
		assertNotEquals(document(first).getVersionNo(), document(second).getVersionNo());
		String page = view("PE Versioned");
		assertTrue(page, page.contains("second text") && !page.contains("first text"));
	}

	@Test
	public void redirectAliasAndDisambiguation() throws Exception {
		save("PE Target", "target text\n#ALIAS [[PE Other Name]]");
		save("PE Old", "#REDIRECT [[PE Target]]");
		// The #REDIRECT page sends the browser on to the target, with the space in the title
		// encoded as "+".
		assertTrue(browser.get("/PE Old").getRedirectedUrl().startsWith("/webcube/wiki/PE+Target?"));
		String viaAlias = browser.get("/PE Other Name").getRedirectedUrl();
		// Opening an alias redirects to the page that declares it and names the alias in
		// redirectedfromtopic.
		assertTrue(viaAlias, viaAlias.startsWith("/webcube/wiki/PE+Target?") && viaAlias.contains("redirectedfromtopic=PE+Other+Name"));

		save("PE Twin A", "a\n#ALIAS [[PE Twin]]");
		save("PE Twin B", "b\n#ALIAS [[PE Twin]]");
		// Two pages sharing one alias are listed with disambiguation=true as "alias (page title)"
		// entries.
		String list = view("PE Twin", "disambiguation", "true");
		assertTrue(list, list.contains(">PE Twin (PE Twin A)</a>") && list.contains(">PE Twin (PE Twin B)</a>"));
	}

	@Test
	public void descriptorPlaceholdersShowOwnValues() throws Exception {
		// Both $$...$$ and &&...&& placeholders are replaced by the page's own value; the Language
		// value contains "$1" and a backslash, which must appear literally in the output.
		save("PE Values", "Title is $$Title$$.\nTitle: &&Title&& (language: &&Language&&)\n[[\u00a7\u00a7Language\u00a7\u00a7:fr $1\\]]");
		String page = view("PE Values");
		assertTrue(page, page.contains("Title is PE Values.") && page.contains("Title: PE Values (language: fr $1\\)"));
	}

	/** The contents text area of the editor opened on that page, or of the preview of that text. */
	private String editorText(String topic, String... params) throws Exception {
		// With no params it opens the editor on the stored page by GET; with params it POSTs the
		// form, e.g. a preview of newly typed contents.
		String page = (params.length == 0 ? browser.get("/Special:Edit", "topic", topic)
				: browser.post("/Special:Edit", concat(new String[] { "topic", topic, "archiveClassId", "WIKI" }, params))).getContentAsString();
		assertTrue(page, page.contains("<textarea name=\"contents\""));
		// Dot-all mode lets the regex cross lines, and the lazy group takes the first textarea
		// only; &sect; is turned back into the section sign so expectations can use the character.
		return page.replaceAll("(?s).*<textarea name=\"contents\"[^>]*>(.*?)</textarea>.*", "$1").replace("&sect;", "\u00a7");
	}

	@Test
	public void editorShowsDescriptorLinksWithTheStoredValue() throws Exception {
		// the last link of a descriptor sets its value; the editor shows the others with it too
		save("PE Link Dollar", "[[\u00a7\u00a7Language\u00a7\u00a7:fr]]\n[[\u00a7\u00a7Language\u00a7\u00a7:US$]]");
		// The stored value is "US$", from the last link, and the editor writes it into both links,
		// keeping the dollar sign literal.
		assertEquals("[[\u00a7\u00a7Language\u00a7\u00a7:US$]]\n[[\u00a7\u00a7Language\u00a7\u00a7:US$]]", editorText("PE Link Dollar"));
		save("PE Link Brackets", "[[\u00a7\u00a7Language\u00a7\u00a7:fr (CA)]]\n[[\u00a7\u00a7Language\u00a7\u00a7:en]]");
		// A value with brackets ("fr (CA)") is also replaced by the stored "en".
		assertEquals("[[\u00a7\u00a7Language\u00a7\u00a7:en]]\n[[\u00a7\u00a7Language\u00a7\u00a7:en]]", editorText("PE Link Brackets"));
		save("PE Link Id", "[[##Language##:{de}]]");
		// The ##Language## form with a braced value comes back exactly as typed.
		assertEquals("[[##Language##:{de}]]", editorText("PE Link Id"));
		// the preview keeps the value just typed
		save("PE Link Preview", "[[\u00a7\u00a7Language\u00a7\u00a7:de]]");
		// Stored value is "de", but the preview of the typed text keeps "fr".
		assertEquals("[[\u00a7\u00a7Language\u00a7\u00a7:fr]]",
				editorText("PE Link Preview", "contents", "[[\u00a7\u00a7Language\u00a7\u00a7:fr]]", "preview", "Preview"));
	}

	@Test
	public void unsetMultiValuePlaceholdersShowEmpty() throws Exception {
		// Category and Alias have no values, so both placeholders render as empty parentheses,
		// while Title still renders.
		save("PE Unset", "Categories: ($$Category$$) aliases: (&&Alias&&) title: &&Title&&.");
		String page = view("PE Unset");
		assertTrue(page, page.contains("Categories: () aliases: () title: PE Unset."));
	}

	@Test
	public void linksWithSignsAndFileLinksRender() throws Exception {
		save("PE Link Signs", "[[PE C++ Notes]] [[PE Price $5]] [[PE x^2]]\n\n[file://server/share/manual.pdf Manual]\n\nMy profile: settings.");
		String page = view("PE Link Signs");
		for (String title : new String[] { "PE C++ Notes", "PE Price $5", "PE x^2" }) {
			// Titles containing "+", "$" and "^" each render as a missing-page link with the title
			// unencoded in the href.
			assertTrue(page, page.contains("<a class=\"missing\" href=\"/webcube/wiki/" + title + "?"));
		}
		// A file: URL in single brackets becomes an external link with the label used as both
		// title and text.
		assertTrue(page, page.contains("<a class=\"noPleaseWait external\" rel=\"nofollow\" title=\"Manual\" href=\"file://server/share/manual.pdf\">Manual</a>"));
		assertTrue(page, page.contains("My profile: settings."));
	}

	@Test
	public void droppedCategoryAndAliasAreGoneOtherValuesStay() throws Exception {
		save("PE Dropped", "kept\n[[Category:PE Lists]]\n#ALIAS [[PE Dropped Alias]]");
		// The Language value is set through the JSON descriptor endpoint, outside the editor,
		// before the page is saved again.
		MockHttpServletRequest json = browser.request("POST", "/Special:JSON/descriptors/PE Dropped");
		json.setContent("{\"descriptors\":[{\"desc\":\"Language\",\"val\":\"de\"}]}".getBytes(StandardCharsets.UTF_8));
		browser.send(json);
		// The new text has neither the category nor the alias, so both descriptors must be
		// removed, while the Language set by JSON stays.
		IDocument doc = document(save("PE Dropped", "kept"));
		assertNull(values(doc, "Category"));
		assertNull(values(doc, "Alias"));
		assertArrayEquals(new String[] { "de" }, values(doc, "Language"));
		// The category page must no longer list the page.
		assertFalse(view("Category:PE Lists").contains("PE Dropped"));
	}

	@Test
	public void workflowReleaseAndHtmlPages() throws Exception {
		try {
			// With workflow on, a plain save has release status 1 and is shown as not released.
			WikiTestSupport.setGlobalProperty("wikiWorkflowEnabled", "true");
			String saved = save("PE Flow", "draft");
			assertEquals(1, document(saved).getReleaseStatus());
			assertTrue(view("PE Flow").contains("Status: Saved, not released"));
			// The Publish button replaces the saved version; the docid is cut from the redirect
			// the same way save does.
			String published = browser.post("/Special:Edit", "topic", "PE Flow", "contents", "final\n[[\u00a7\u00a7Language\u00a7\u00a7:it]]",
					"docid", saved, "archiveClassId", "WIKI", "publish", "Publish").getRedirectedUrl().replaceAll(".*docid=(D\\d+).*", "$1");
			// Publishing gives release status 0 and stores the Language link from the published
			// text.
			assertEquals(0, document(published).getReleaseStatus());
			assertArrayEquals(new String[] { "it" }, values(document(published), "Language"));
			assertTrue(view("PE Flow").contains("Status: Released"));
		} finally {
			WikiTestSupport.setGlobalProperty("wikiWorkflowEnabled", "false");
		}

		// contenttype 2 on Special:Edit redirects to the page view with contenttype=2, where the
		// HTML editor form (editor1) posts back to Special:Edit.
		String open = browser.get("/Special:Edit", "topic", "PE Html", "contenttype", "2").getRedirectedUrl();
		assertTrue(open, open.contains("contenttype=2"));
		String form = view("PE Html", "contenttype", "2");
		assertTrue(form, form.contains("<textarea name=\"editor1\"") && form.contains("action=\"/webcube/wiki/Special:Edit?")
				&& form.contains("<option value=\"WIKI\">") && form.contains("name=\"save\""));
		// No "contents" is sent, only editor1, and the page is stored with Type "html".
		String id = save("PE Html", null, "editor1", "<p>Hello <b>HTML</b></p>");
		assertArrayEquals(new String[] { "html" }, values(document(id), "Type"));
		String page = view("PE Html");
		// The HTML is shown as given, without the generated h1 title, and a later edit opens the
		// editor1 form again.
		assertTrue(page, page.contains("<p>Hello <b>HTML</b></p>") && !page.contains("<h1>PE Html</h1>"));
		assertTrue(browser.get("/Special:Edit", "topic", "PE Html").getContentAsString().contains("<textarea name=\"editor1\""));
	}

	@Test
	public void olderVersionEditorOpensAfterTheNewestVersionQuestion() throws Exception {
		String old = save("PE Older", "old");
		// The second save makes "old" an older version of the page.
		save("PE Older", "new", "docid", old);
		try {
			WikiTestSupport.setGlobalProperty("wikiWorkflowEnabled", "true");
			// With workflow on, opening the older id returns a chooser script that reloads with
			// version=newest instead of an editor.
			String question = browser.get("/Special:Edit", "topic", "PE Older", "docid", old).getContentAsString();
			assertTrue(question, question.contains("openNewestVersionChooser4wiki = function(win, link) { win.location.href = link + '&version=newest'"));
			// Adding version=newest opens the normal editor.
			assertTrue(browser.get("/Special:Edit", "topic", "PE Older", "docid", old, "version", "newest").getContentAsString()
					.contains("<textarea name=\"contents\""));
		} finally {
			WikiTestSupport.setGlobalProperty("wikiWorkflowEnabled", "false");
		}
	}

	@Test
	public void referencedPagesShowAsLanguages() throws Exception {
		// Two pages tagged with different Language values; with the multi-language property on,
		// the en page shows a languages paragraph linking to the de page.
		save("Price List", "prices\n[[\u00a7\u00a7Language\u00a7\u00a7:en]]");
		save("Preisliste", "Preise\n[[\u00a7\u00a7Language\u00a7\u00a7:de]]");
		try {
			WikiTestSupport.setGlobalProperty("multiLanguagaEnabled", "true");
			String page = view("Price List");
			assertTrue(page, page.contains("<p class=\"languages\">") && page.contains("/webcube/wiki/Preisliste?") && page.contains(">de</a>"));
		} finally {
			WikiTestSupport.setGlobalProperty("multiLanguagaEnabled", "false");
		}
	}

	@Test
	public void secondEditorIsSentBackNamingTheLockHolder() throws Exception {
		String id = save("PE Locked", "locked text");
		// The wikiadmin browser opens the editor on that version; the second user, opening the
		// same page, gets a script back instead.
		browser.get("/Special:Edit", "topic", "PE Locked", "docid", id);
		String answer = new WikiTestSupport("wikiuser").get("/Special:Edit", "topic", "PE Locked").getContentAsString();
		// The answer names the holder and redirects to the page view, with the slashes escaped
		// inside the script.
		assertTrue(answer, answer.contains("wikiadmin") && answer.contains("window.location.href='\\/webcube\\/wiki\\/PE+Locked?"));
		assertFalse(answer, answer.contains("<textarea"));
		// The holder then saves the version it opened.
		save("PE Locked", "unlocked again", "docid", id);
	}

	@Test
	public void printUsesPrintableFrame() throws Exception {
		save("PE Print", "print me");
		// print=1 renders the page text without the quick-search frame.
		String page = view("PE Print", "print", "1");
		assertTrue(page, page.contains("print me") && !page.contains("class=\"quicksearch\""));
	}

	@Test
	public void tooLongTitleOrCategoryIsRefused() throws Exception {
		// 256 'x' characters: the zero chars of the new array are each replaced.
		String longName = new String(new char[256]).replace('\0', 'x');
		String page = browser.post("/Special:Edit", "topic", "PE " + longName, "contents", "x", "archiveClassId", "WIKI", "save", "Save")
				.getContentAsString();
		// The 259-character title ("PE " plus 256) is refused with the message, and the response
		// shows no stack trace lines.
		assertTrue(page, page.contains("Titel zu lang!") && !page.contains("at com."));
		page = browser.post("/Special:Edit", "topic", "PE Long Category", "contents", "[[Category:" + longName + "]]",
				"archiveClassId", "WIKI", "save", "Save").getContentAsString();
		// A 256-character category is refused by name, and the page stays unsaved.
		assertTrue(page, page.contains("Kategorie zu lang: " + longName));
		assertTrue(view("PE Long Category").contains("This page has no content yet."));
	}

	// --- rules ---

	@Test
	public void parseInfosReadsCategoriesAndAliases() throws Exception {
		// Both "Category" and "kategorie" prefixes are read, a repeated category is listed once,
		// and #ALIAS works with or without a space before the link.
		String page = browser.post("/Special:Edit", "topic", "PE Parse", "archiveClassId", "WIKI", "preview", "Preview", "contents",
				"[[Category:PE C1]] [[kategorie:PE C2]] [[Category:PE C1]]\n#ALIAS [[PE A1]]\n#ALIAS[[PE A2]]").getContentAsString();
		assertTrue(page, page.contains("Category: PE C1, PE C2</p>"));
		assertTrue(page, page.contains("Alias: PE A1, PE A2</p>"));
		// One alias link holding "PE B1, PE B1" is expected to give just "PE B1" as the whole
		// alias list, with nothing from the second #ALIAS line.
		page = browser.post("/Special:Edit", "topic", "PE Parse", "archiveClassId", "WIKI", "preview", "Preview", "contents",
				"#ALIAS [[PE B1, PE B1]]\n#ALIAS [[PE B2]]").getContentAsString();
		assertTrue(page, page.contains("Alias: PE B1</p>"));
	}

	@Test
	public void pageFromProviderBranches() throws Exception {
		// a page whose title is another page's alias: shown itself, with the disambiguation note
		save("PE Mixed", "mixed page");
		save("PE Mixed Alias Holder", "holder\n#ALIAS [[PE Mixed]]");
		MockHttpServletResponse mixed = browser.get("/PE Mixed");
		// A page titled like another page's alias is shown directly, not redirected, with a
		// disambiguation link added.
		assertNull(mixed.getRedirectedUrl());
		assertTrue(mixed.getContentAsString().contains("disambiguation=true&disambiguationPage=true"));
		assertTrue(mixed.getContentAsString().contains("mixed page"));
		// one alias of two pages and no page of that title: to the first, marked as disambiguation
		save("PE Pair A", "pair\n#ALIAS [[PE Pair]]");
		save("PE Pair B", "pair\n#ALIAS [[PE Pair]]");
		String url = browser.get("/PE Pair").getRedirectedUrl();
		// With no page of that title, the shared alias redirects to a "PE Pair ..." page with
		// disambiguation=true.
		assertTrue(url, url.startsWith("/webcube/wiki/PE+Pair+") && url.contains("disambiguation=true"));
		// a redirect to a German category link loses its leading colon
		save("PE Kat Redirect", "#REDIRECT [[:Kategorie:PE Docs]]");
		url = browser.get("/PE Kat Redirect").getRedirectedUrl();
		// The redirect target has no leading colon, and its colon is URL-encoded as %3A.
		assertTrue(url, url.startsWith("/webcube/wiki/Kategorie%3APE+Docs?"));
	}

	@Test
	public void validatePageLimits() throws Exception {
		// 255 'y' characters: the category uses all of them, and the alias is "PE " plus 252, also
		// 255 characters, so this save must succeed.
		String max = new String(new char[255]).replace('\0', 'y');
		save("PE Limit", "[[Category:" + max + "]]\n#ALIAS [[PE " + max.substring(3) + "]]");
		// One character more (256) in an alias is refused with the alias named.
		String page = browser.post("/Special:Edit", "topic", "PE Limit Alias", "contents", "#ALIAS [[" + max + "z]]",
				"archiveClassId", "WIKI", "save", "Save").getContentAsString();
		assertTrue(page, page.contains("Alias zu lang: " + max + "z"));
	}
}

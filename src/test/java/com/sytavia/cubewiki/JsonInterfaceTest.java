/*
 * Calls the JSON interface under /Special:JSON/ as different users. It covers descriptors, page
 * templates, saving, shared editing with patches and an update stream, link checks, and the
 * html2plain and plain2html encoding that patches are made on. send asserts status 200 for every
 * call, so outcomes are told apart by the body text.
 */
package com.sytavia.cubewiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sytavia.cubewiki.wiki.util.EncodingUtil;
import com.sytavia.cubewiki.wiki.util.diff_match_patch;

public class JsonInterfaceTest {

	private static final String JSON = "/Special:JSON/";

	private static String send(WikiTestSupport user, String method, String path, JSONObject body, String... params) throws Exception {
		MockHttpServletRequest request = user.request(method, JSON + path, params);
		if (body != null) {
			request.setContentType("application/json");
			// The body is sent as UTF-8 and the answer is read as UTF-8 below, so values such as €
			// survive both ways.
			request.setContent(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		MockHttpServletResponse response = user.send(request);
		assertEquals(200, response.getStatus());
		return new String(response.getContentAsByteArray(), StandardCharsets.UTF_8);
	}

	private static void save(WikiTestSupport user, String title, String html) throws Exception {
		assertEquals("ok", send(user, "POST", "page/" + title, new JSONObject().put("pagetitle", title).put("savepage", html)
				.put("archiveclass", "WIKI").put("action", "save")));
	}

	private static int versions(String title) throws Exception {
		// Counts the occurrences of name="page_1" on the history page, one per version; n
		// occurrences split the page into n+1 parts.
		return new WikiTestSupport().get("/Special:History", "topic", title).getContentAsString().split("name=\"page_1\"").length - 1;
	}

	@Test
	public void descriptorsAreReadAndStoredAsNewVersion() throws Exception {
		WikiTestSupport user = new WikiTestSupport();
		save(user, "JsonDesc", "<p>Text</p>");
		JSONObject before = new JSONObject(send(user, "GET", "descriptors/JsonDesc", null));
		assertEquals("JsonDesc", before.getString("Title"));
		assertEquals(1, versions("JsonDesc"));
		JSONObject desc = new JSONObject().put("desc", "Language").put("val", "dä€");
		send(user, "POST", "descriptors/JsonDesc", new JSONObject().put("descriptors", new JSONArray().put(desc)));
		assertEquals("dä€", new JSONObject(send(user, "GET", "descriptors/JsonDesc", null)).getString("Language"));
		// Storing descriptors adds a version: 1 before, 2 after.
		assertEquals(2, versions("JsonDesc"));
	}

	@Test
	public void pageTemplatesListTheFrames() throws Exception {
		JSONArray names = new JSONArray(send(new WikiTestSupport(), "GET", "pageTemplates", null));
		assertTrue(names.toString(), names.toList().contains("main"));
	}

	@Test(timeout = 20000)
	public void sharedEditingJoinPatchUpdateRelease() throws Exception {
		WikiTestSupport first = new WikiTestSupport();
		WikiTestSupport second = new WikiTestSupport("wikiuser");
		WikiTestSupport third = new WikiTestSupport();
		String html = "<p>Hallo Welt</p>";
		save(first, "JsonShared", html);
		// Posting page joins the first user to shared editing.
		assertEquals("ok", send(first, "POST", "page/JsonShared", new JSONObject().put("pagetitle", "JsonShared").put("page", html)));
		// getpage returns the shared text HTML-escaped.
		assertEquals("&lt;p&gt;Hallo Welt&lt;/p&gt;", send(second, "GET", "page/JsonShared", null, "getpage", "JsonShared"));

		diff_match_patch diff = new diff_match_patch();
		EncodingUtil.clearHash();
		// The patch is made between the plain forms of the old HTML and the new HTML.
		String patch = diff.patch_toText(diff.patch_make(EncodingUtil.html2plain(html), EncodingUtil.html2plain("<p>Hallo schöne Welt</p>")));
		assertEquals("ok", send(second, "POST", "page/JsonShared", new JSONObject().put("pagetitle", "JsonShared").put("patch", patch)));
		// A third user sees the patched text, with ö escaped as &ouml;.
		assertEquals("&lt;p&gt;Hallo sch&ouml;ne Welt&lt;/p&gt;", send(third, "GET", "page/JsonShared", null, "getpage", "JsonShared"));

		String stream = send(first, "GET", "page/JsonShared", null);
		assertTrue(stream, stream.startsWith("event: update\ndata: "));
		// substring(20) skips "event: update\n" (14 characters) and "data: " (6). The event's
		// patch has its newlines replaced by lwy.
		assertEquals(patch.replaceAll("\n", "lwy"), new JSONObject(stream.substring(20).trim()).getString("patch"));

		JSONObject release = new JSONObject().put("pagetitle", "JsonShared").put("release", "1");
		send(second, "POST", "page/JsonShared", release);
		send(third, "POST", "page/JsonShared", release);
		// With the first user still joined, the text is still served after two releases.
		assertTrue(send(second, "GET", "page/JsonShared", null, "getpage", "JsonShared").contains("sch&ouml;ne"));
		send(second, "POST", "page/JsonShared", release);
		send(first, "POST", "page/JsonShared", release);
		// Once every user has released, getpage answers NaN.
		assertEquals("NaN", send(third, "GET", "page/JsonShared", null, "getpage", "JsonShared"));
	}

	@Test(timeout = 20000)
	public void updateStreamEndsWhenTheClientIsGoneOrThePageIsNotShared() throws Exception {
		WikiTestSupport user = new WikiTestSupport();
		assertEquals("ok", send(user, "POST", "page/JsonGone", new JSONObject().put("pagetitle", "JsonGone").put("page", "<p>Gone</p>")));
		// a client that has closed the stream: every write fails
		MockHttpServletResponse gone = new MockHttpServletResponse() {
			// PrintWriter swallows the IOException and only sets its error flag, so a failed write
			// shows up only through checkError.
			private final PrintWriter writer = new PrintWriter(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					throw new IOException("stream closed");
				}
			});

			@Override
			public PrintWriter getWriter() {
				return writer;
			}
		};
		// This call must return for the test to pass within its 20-second timeout.
		WikiTestSupport.WIKI.service(user.request("GET", JSON + "page/JsonGone"), gone);
		// A page that no one is editing gives an empty stream.
		assertEquals("", send(user, "GET", "page/JsonNotShared", null));
	}

	@Test
	public void savePageAndLinksWithoutPage() throws Exception {
		WikiTestSupport user = new WikiTestSupport("wikiuser");
		save(user, "JsonSave", "<p>eins</p>");
		save(user, "JsonSave", "<p>zwei</p>");
		assertEquals(2, versions("JsonSave"));
		assertTrue(user.get("/JsonSave").getContentAsString().contains("zwei"));
		JSONArray links = new JSONArray().put("JsonSave").put("JsonMissingÄ€Ω");
		// linksOnPage answers with the listed titles that have no page, here only the non-ASCII
		// one.
		JSONArray missing = new JSONArray(send(user, "POST", "page/JsonSave", new JSONObject().put("pagetitle", "JsonSave").put("linksOnPage", links)));
		assertEquals("[JsonMissingÄ€Ω]", missing.toList().toString());
	}

	@Test
	public void unknownRequestIsWrong() throws Exception {
		// An unknown path still answers 200, with the text Wrong Request.
		assertEquals("Wrong Request", send(new WikiTestSupport(), "GET", "nothing", null));
	}

	@Test
	public void plainTextRoundTripKeepsMarkup() {
		// Called first, so the exact characters asserted below do not depend on earlier html2plain
		// calls.
		EncodingUtil.clearHash();
		String html = "<div class=\"x\"><p>Äpfel <b>und</b> <a href=\"B\">B</a> <img src=\"i.png\"/></p><p>€</p></div>";
		String plain = EncodingUtil.html2plain(html);
		// Each distinct div, p or b tag, opening or closing, becomes one private-use character in
		// order of first appearance, while the a and img tags stay as text. plain2html restores
		// them, even after the text between them is changed.
		assertEquals("\ue000\ue001Äpfel \ue002und\ue003 <a href=\"B\">B</a> <img src=\"i.png\"/>\ue004\ue001€\ue004\ue005", plain);
		assertEquals(html, EncodingUtil.plain2html(plain));
		assertEquals(html.replace("Äpfel", "Birnen"), EncodingUtil.plain2html(plain.replace("Äpfel", "Birnen")));
	}

	@Test
	public void plainTextRoundTripKeepsKoreanText() {
		EncodingUtil.clearHash();
		String html = "<p>가격 <b>각</b></p>";
		// Korean text passes through unchanged.
		assertEquals(html, EncodingUtil.plain2html(EncodingUtil.html2plain(html)));
	}
}

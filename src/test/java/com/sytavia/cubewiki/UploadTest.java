/*
 * Drives uploads end to end through WikiTestSupport: multipart posts to Special:Upload, then GETs
 * of the resulting Image: or File: pages and of the image servlet. The helpers build on each
 * other: png makes the bytes, upload posts them with the form fields, stored also demands a
 * redirect to the namespaced page and extracts its docid, and read decodes a PNG answer. Tests use
 * distinct destination names, and allowed changes the file-list-type setting only inside a try
 * whose finally restores it.
 */
package com.sytavia.cubewiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sytavia.cubewiki.wiki.Environment;

/** Special:Upload of images and files, their Image:/File: pages and the image servlet. */
public class UploadTest {

	/**
	 * JUnit creates a new instance per test method, so each test gets its own session, shared by
	 * all of that test's requests.
	 */
	private final WikiTestSupport browser = new WikiTestSupport();

	/**
	 * A blank RGB image encoded as PNG; only its dimensions matter, e.g. png(400, 200) reads back
	 * as 400 x 200.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Uploads data as file (with submit); docid may be null. */
	private MockHttpServletResponse upload(String file, byte[] data, String dest, String archiveClass, String docid) throws Exception {
		// Name/value pairs that multipart walks two at a time; the submit field is what makes this
		// a real upload rather than the type check that allowed triggers.
		String[] fields = { "destFile", dest, "uploadDescription", "desc of " + dest, "archiveClassId", archiveClass, "submit", "Upload" };
		// A docid travels in the query string here, as in the upload form's action;
		// docidAsFormFieldStoresNewVersion covers sending it as a form field instead.
		return browser.send(docid == null ? browser.multipart("/Special:Upload", file, data, fields)
				: browser.multipart("/Special:Upload", file, data, fields, "docid", docid));
	}

	/** Uploads and returns the docid of the page the upload redirects to. */
	private String stored(String file, byte[] data, String dest, String docid, String namespace) throws Exception {
		// String.valueOf turns a missing redirect, which means an error page was served, into
		// "null", so the next assertion fails with a message instead of a NullPointerException.
		String location = String.valueOf(upload(file, data, dest, "WIKI", docid).getRedirectedUrl());
		assertTrue(location, location.contains("/" + namespace + ":" + dest + "?"));
		// \w+ stops at the next & or the end, e.g. "docid=AB12&topic=x" yields "AB12".
		Matcher m = Pattern.compile("docid=(\\w+)").matcher(location);
		assertTrue(location, m.find());
		return m.group(1);
	}

	private static BufferedImage read(MockHttpServletResponse response) throws Exception {
		// The type is checked first because ImageIO.read returns null rather than throwing when it
		// finds no decodable image.
		assertEquals("image/png", response.getContentType());
		return ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
	}

	@Test
	public void uploadedImageShowsOnItsPage() throws Exception {
		String docid = stored("logo.png", png(400, 200), "UpTestLogo.png", null, "Image");
		String html = browser.get("/Image:UpTestLogo.png", "docid", docid).getContentAsString();
		// The page's preview goes through the image servlet with a 500px- size prefix, even though
		// the image is only 400 wide.
		assertTrue(html, html.contains("/webcube/cubewikiimage?image=500px-UpTestLogo.png"));
		// (?s) lets .* cross line breaks; the size is shown in whole KB.
		assertTrue(html, html.matches("(?s).*<td>\\d+ KB</td>.*"));
		assertTrue(html, html.contains("<td>image/png</td>"));
		assertTrue(html, html.contains("400 x 200"));
		assertTrue(html, html.contains("<td>desc of UpTestLogo.png</td>"));
	}

	@Test
	public void imageServletScalesToSizePrefix() throws Exception {
		stored("scale.png", png(400, 200), "UpTestScale.png", null, "Image");
		// The 100px- prefix fixes the width and keeps the aspect ratio: 400 x 200 becomes 100 x
		// 50.
		BufferedImage scaled = read(browser.image("100px-UpTestScale.png"));
		assertEquals(100, scaled.getWidth());
		assertEquals(50, scaled.getHeight());
		// Without a prefix the servlet returns the stored size unchanged.
		BufferedImage own = read(browser.image("UpTestScale.png"));
		assertEquals(400, own.getWidth());
		assertEquals(200, own.getHeight());
	}

	@Test
	public void pageShowsImageThroughImageServlet() throws Exception {
		stored("inpage.png", png(300, 300), "UpTestInPage.png", null, "Image");
		// One link points at the uploaded image with a width, the other at an image that was never
		// uploaded.
		browser.post("/Special:Edit", "topic", "UpTestImagePage", "archiveClassId", "WIKI", "save", "Save",
				"contents", "Logo: [[Image:UpTestInPage.png|100px]] none: [[Image:UpTestNone.png]]");
		String html = browser.get("/UpTestImagePage").getContentAsString();
		assertTrue(html, html.contains("src=\"/webcube/cubewikiimage?image=UpTestInPage.png"));
		assertTrue(html, html.contains("width=\"100px\""));
		// A missing image renders as a link to its Image: page with class missing, not as an img
		// tag.
		assertTrue(html, html.matches("(?s).*<a href=\"[^\"]*Image:UpTestNone.png[^\"]*\" class=\"missing\">UpTestNone.png</a>.*"));
	}

	@Test
	public void uploadedFilesShowOnTheirPages() throws Exception {
		// The same bytes serve both names; the File: namespace comes from the extension being
		// non-image, not from the content.
		byte[] pdf = "%PDF-1.4\n%test\n".getBytes(StandardCharsets.US_ASCII);
		for (String name : new String[] { "UpTestManual.pdf", "UpTestNotes.txt" }) {
			// The client file name is lowercased, so it differs from destFile, showing that
			// destFile decides the page name.
			String docid = stored(name.toLowerCase(), pdf, name, null, "File");
			String html = browser.get("/File:" + name).getContentAsString();
			assertTrue(html, html.contains("<td>" + name + "</td>"));
			assertTrue(html, html.matches("(?s).*<td>\\d+ KB</td>.*<td>[a-z]+/[a-z.-]+</td>.*"));
			// The export link carries the stored docid; & appears as &amp; because it sits inside
			// HTML.
			assertTrue(html, html.contains("action=export&amp;reusesession=1&amp;exp=1&amp;id=" + docid));
			// The star marks the current version, as the second half of
			// uploadWithDocidStoresNewVersion shows when 2.0 takes it over.
			assertTrue(html, html.contains("<td>1.0 *</td>"));
		}
	}

	@Test
	public void uploadWithDocidStoresNewVersion() throws Exception {
		String first = stored("v1.png", png(400, 200), "UpTestVersions.png", null, "Image");
		browser.get("/Image:UpTestVersions.png");
		assertEquals(400, read(browser.image("UpTestVersions.png")).getWidth());
		// Passing the first docid makes this upload a new version of the same page rather than a
		// name clash.
		String second = stored("v2.png", png(300, 600), "UpTestVersions.png", first, "Image");
		String html = browser.get("/Image:UpTestVersions.png", "docid", second).getContentAsString();
		// The current dimensions appear twice, once in the details and once in the history row
		// marked current, followed by the older 400 x 200 row.
		assertTrue(html, html.matches("(?s).*<td>300 x 600</td>.*<td>300 x 600</td>.*<td>current</td>.*<td>400 x 200</td>.*"));
		// The image servlet now serves the newest version: 300 x 600.
		assertEquals(600, read(browser.image("UpTestVersions.png")).getHeight());

		String one = stored("n1.txt", "one".getBytes(StandardCharsets.US_ASCII), "UpTestVersions.txt", null, "File");
		String two = stored("n2.txt", "two".getBytes(StandardCharsets.US_ASCII), "UpTestVersions.txt", one, "File");
		html = browser.get("/File:UpTestVersions.txt").getContentAsString();
		// Files follow the same rule: the star moves to 2.0, and the export link uses the newest
		// docid.
		assertTrue(html, html.contains("<td>2.0 *</td>") && html.contains("<td>1.0</td>") && html.contains("id=" + two + "&amp;"));
	}

	@Test
	public void docidAsFormFieldStoresNewVersion() throws Exception {
		String first = stored("f1.png", png(400, 200), "UpTestField.png", null, "Image");
		String[] fields = { "docid", first, "destFile", "UpTestField.png", "uploadDescription", "d", "archiveClassId", "WIKI", "submit", "Upload" };
		// The redirect location is kept only to enrich the failure message.
		String location = browser.send(browser.multipart("/Special:Upload", "f2.png", png(300, 600), fields)).getRedirectedUrl();
		String html = browser.get("/Image:UpTestField.png").getContentAsString();
		assertTrue(location + html, html.matches("(?s).*<td>300 x 600</td>.*<td>current</td>.*<td>400 x 200</td>.*"));
	}

	@Test
	public void mistakesAnswerWithTheirMessage() throws Exception {
		String exe = upload("tool.exe", new byte[] { 'M', 'Z' }, "UpTestTool.exe", "WIKI", null).getContentAsString();
		assertTrue(exe, exe.contains("Files of type exe may not be uploaded"));
		// The client name has an extension but the destination does not, and the destination is
		// what gets checked.
		String noExt = upload("a.png", png(10, 10), "UpTestNoExtension", "WIKI", null).getContentAsString();
		assertTrue(noExt, noExt.contains("The file name needs an extension"));
		// An empty archive class counts as a missing required field.
		String noClass = upload("a.png", png(10, 10), "UpTestNoClass.png", "", null).getContentAsString();
		assertTrue(noClass, noClass.contains("A required field is empty"));
		String other = stored("o.png", png(10, 10), "UpTestOther.png", null, "Image");
		// A docid belonging to another page under a new name is refused, and the error links back
		// to that page.
		String taken = upload("a.png", png(10, 10), "UpTestTaken.png", "WIKI", other).getContentAsString();
		assertTrue(taken, taken.contains("A file with this name already exists"));
		assertTrue(taken, taken.contains("docid=" + other + "&topic=UpTestOther.png"));

		for (String page : new String[] { "/Image:UpTestMissing.png", "/File:UpTestMissing.pdf" }) {
			String html = browser.get(page).getContentAsString();
			// Missing Image: and File: pages both offer an upload link with the topic prefilled.
			assertTrue(html, html.contains("/webcube/wiki/Special:Upload?topic=UpTestMissing."));
		}
	}

	/** Under each file-list-type, whether FileUploadUtil lets the extension through (an upload without submit). */
	private boolean allowed(String listType, String fileName) throws Exception {
		String old = Environment.get("file-list-type");
		Environment.put("file-list-type", listType);
		try {
			// With no fields, only the file-type check can produce a message; one byte is enough
			// content.
			String html = browser.send(browser.multipart("/Special:Upload", fileName, new byte[] { 1 }, new String[0])).getContentAsString();
			return !html.contains("may not be uploaded");
		} finally {
			Environment.put("file-list-type", old);
		}
	}

	@Test
	public void allowedTypesFollowFileListType() throws Exception {
		// Traced per setting: 0 lets even exe through; 1 refuses png and names without an
		// extension; 2 refuses exe in any case but allows pdf and no extension; 3 allows png and
		// PDF in any case and no extension but refuses exe; 4 refuses png.
		assertTrue(allowed("0", "a.exe"));
		assertTrue(!allowed("1", "a.png") && !allowed("1", "a"));
		assertTrue(!allowed("2", "a.exe") && !allowed("2", "a.EXE") && allowed("2", "a.pdf") && allowed("2", "a"));
		assertTrue(allowed("3", "a.png") && allowed("3", "a.PDF") && !allowed("3", "a.exe") && allowed("3", "a"));
		assertTrue(!allowed("4", "a.png"));
	}
}

/*
 * Follows links that leave the wiki path for the host root: the download link of an uploaded file
 * and the Continue link of an error page, both run through browser.host.
 */
package com.sytavia.cubewiki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** The links that lead to the host's root: a File: page's download and the error page's Continue. */
public class HostLinksTest {

	private final WikiTestSupport browser = new WikiTestSupport();

	private static String href(String html, String text) {
		// The text is used as a regex and must directly follow the opening tag. &amp; is undone so
		// the href can be sent as a request.
		Matcher m = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>" + text).matcher(html);
		assertTrue(html, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	@Test
	public void downloadLinkSendsTheStoredFile() throws Exception {
		// A zero byte and a 0xff byte check that the file comes back byte for byte.
		byte[] data = { '%', 'P', 'D', 'F', 0, (byte) 0xff, 10 };
		browser.send(browser.multipart("/Special:Upload", "handbook.pdf", data,
				new String[] { "destFile", "HLHandbook.pdf", "archiveClassId", "WIKI", "submit", "Upload" }));
		String link = href(browser.get("/File:HLHandbook.pdf").getContentAsString(), "Download");
		assertTrue(link, link.startsWith("/webcube?action=export&"));
		MockHttpServletResponse file = browser.host(link);
		assertArrayEquals(data, file.getContentAsByteArray());
		assertEquals("application/pdf", file.getContentType());
		// The download keeps the name of the uploaded file, not the page name HLHandbook.pdf.
		assertEquals("attachment; filename=\"handbook.pdf\"", file.getHeader("Content-Disposition"));
	}

	@Test
	public void continueLinkOfTheErrorPageOpensThePage() throws Exception {
		// A category name of 256 characters makes the save end on the error page.
		String longName = new String(new char[256]).replace('\0', 'x');
		String error = browser.post("/Special:Edit", "topic", "HL Edited", "contents", "[[Category:" + longName + "]]",
				"archiveClassId", "WIKI", "save", "Save", "wikiadminmode", "1").getContentAsString();
		String target = browser.host(href(error, "Continue")).getRedirectedUrl();
		// Continue leads to the editor, with the colon URL-encoded.
		assertTrue(target, target.startsWith("/webcube/wiki/Special%3AEdit?"));
		String editor = browser.get("/Special:Edit", WikiTestSupport.queryParams(target)).getContentAsString();
		assertTrue(editor, editor.contains("<textarea name=\"contents\"") && editor.contains("HL Edited"));
	}
}

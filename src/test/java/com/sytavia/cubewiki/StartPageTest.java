/*
 * Checks that a fresh browser's GET of the wiki root answers 200 with a page naming
 * Special:Search.
 */
package com.sytavia.cubewiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class StartPageTest {

	@Test
	public void startPageShowsDefaultView() throws Exception {
		MockHttpServletResponse response = new WikiTestSupport().get("/");
		assertEquals(200, response.getStatus());
		// The page body is the assertion message, so a failure prints what was served.
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("Special:Search"));
	}
}

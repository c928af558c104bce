/*
 * Stand-in for the host program: the error page of the host.
 */
package com.sytavia.cube.server.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.client.objects.RPCException;
import com.sytavia.cubeHelper.server.OWASPHelper;

public class ExceptionHandler {

	private static final String SESSION_TIME_OUT = "SESSION_TIME_OUT";

	/**
	 * Writes a plain HTML page that names the error and its id and links to the target URL. The
	 * extra script runs when the link is followed. A time-out of the session gets status 401,
	 * every other error 500.
	 */
	public static void handleExceptionFromServlet(HttpServletRequest request, HttpServletResponse response, WebSession webSession,
			String errorId, Exception exception, String nextURL, String targetURL, String extraJavaScript) throws IOException {
		boolean timeOut = exception instanceof RPCException && SESSION_TIME_OUT.equals(exception.getMessage());

		String title = text(webSession, "TXT_ERROR", "Error");
		String message;
		if (timeOut) {
			message = text(webSession, SESSION_TIME_OUT, "The session has ended.");
		} else {
			message = exception.getClass().getSimpleName()
					+ (exception.getMessage() == null ? "" : ": " + exception.getMessage());
		}
		String target = targetURL == null || targetURL.isEmpty() ? nextURL : targetURL;

		StringBuilder page = new StringBuilder();
		page.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
				.append(OWASPHelper.escapeHtml(title)).append("</title></head>\n<body>\n<h1>")
				.append(OWASPHelper.escapeHtml(title)).append("</h1>\n<p class=\"error\">")
				.append(OWASPHelper.escapeHtml(message)).append("</p>\n");
		if (errorId != null) {
			page.append("<p>Error id: ").append(OWASPHelper.escapeHtml(errorId)).append("</p>\n");
		}
		if (target != null) {
			page.append("<p><a href=\"").append(OWASPHelper.escapeHtmlAttribute(target)).append("\"");
			if (extraJavaScript != null && !extraJavaScript.isEmpty()) {
				page.append(" onclick=\"").append(OWASPHelper.escapeHtmlAttribute(extraJavaScript)).append("\"");
			}
			page.append(">").append(OWASPHelper.escapeHtml(text(webSession, "TXT_CONTINUE", "Continue"))).append("</a></p>\n");
		}
		page.append("</body></html>\n");

		if (!response.isCommitted()) {
			response.resetBuffer();
			response.setStatus(timeOut ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
		}
		try {
			response.getWriter().print(page);
			response.getWriter().flush();
		} catch (IllegalStateException e) {
			// the servlet already wrote through the output stream
			response.getOutputStream().write(page.toString().getBytes(StandardCharsets.UTF_8));
			response.getOutputStream().flush();
		}
	}

	private static String text(WebSession webSession, String key, String fallback) {
		String text = webSession == null ? null : webSession.getLocalization().getLocaleString(key);
		return text == null ? fallback : text;
	}
}

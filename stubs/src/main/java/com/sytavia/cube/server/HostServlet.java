/*
 * Stand-in for the host program: its servlet at the web app's root, reduced to the two actions
 * that the wiki links to. action=export sends the stored file of the document "id" (a File: page's
 * download link); action=showwiki opens the wiki page that "title" names, passing the other
 * parameters on (the error page's Continue link). Anything else is not found.
 */
package com.sytavia.cube.server;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentPart;
import com.sytavia.blueline.IFDE;
import com.sytavia.blueline.IFileFDE;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;

public class HostServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String action = request.getParameter("action");
		if ("export".equals(action)) {
			export(request, response);
		} else if ("showwiki".equals(action) && request.getParameter("title") != null) {
			StringBuilder url = new StringBuilder(request.getContextPath()).append("/wiki/").append(EvitaWebHelper.encode(request.getParameter("title")));
			char separator = '?';
			for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
				if (!"action".equals(parameter.getKey()) && !"title".equals(parameter.getKey())) {
					for (String value : parameter.getValue()) {
						url.append(separator).append(EvitaWebHelper.encode(parameter.getKey())).append('=').append(EvitaWebHelper.encode(value));
						separator = '&';
					}
				}
			}
			response.sendRedirect(url.toString());
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/** Sends the first part of the document's first representation, under its file name. */
	private void export(HttpServletRequest request, HttpServletResponse response) throws IOException {
		WebSession webSession = WebSession.getWebSession(request);
		IDocument document = webSession.getDMSSession().getDocumentServer().getDocument4ID(request.getParameter("id"), webSession.getDMSSession().getSession());
		if (document == null || document.getRepresentationCount() == 0) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		IDocumentPart part = document.getRepresentation(0).getPartDocument(0);
		IFDE fde = part.getFDE();
		byte[] data = part.getRawData();
		response.setContentType(part.getMimeType());
		response.setContentLength(data.length);
		if (fde.getFDEType() == 3) {
			response.setHeader("Content-Disposition", "attachment; filename=\"" + ((IFileFDE) fde).getLongFileName() + "\"");
		}
		response.getOutputStream().write(data);
	}
}

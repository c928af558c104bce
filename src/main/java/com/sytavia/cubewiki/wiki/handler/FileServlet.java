/*
 * Renders the view for a file document. handleRequest stores the request's docid on pageInfo
 * before the lookup, because the lookup reads it back from there together with the topic, the
 * "FILE" kind and the custom namespace. A found document fills the file.vm template with its size,
 * MIME type, download link and version history. A missing one gets an upload prompt as plain page
 * content instead. Both paths set pageTitle as the localized TXT_FILE label, a colon and the
 * topic.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiFile;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.util.HtmlUtil;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.util.DateTimeLocale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServlet extends CubeWikiServlet {
	
	public static final String TEMPLATE = "file.vm";

	@Override
	protected WikiModelView handleRequest(HttpServletRequest request, HttpServletResponse response, WikiModelView mv, WikiPageInfo pageInfo)
			throws Exception {
		
		WebSession session = WebSession.getWebSession(request);
		
		pageInfo.setDocid(request.getParameter("docid"));
		// Yields null when nothing matches; that null alone picks the not-found branch below.
		IDocument document = DoxisUtilities.getDocumentFromIdOrSearchTerm(session,
				mv.getTabSession(), pageInfo.getDocid(),
				pageInfo.getTopic(), "FILE", pageInfo.getCustomNamespace());
		if(document != null) {
			buildContext(mv, session, pageInfo, document);
		} else {
			buildNotFoundContext(pageInfo.getDocid(), pageInfo.getTopic(), mv);
		}
		
		return mv;
	}
	
	
	private void buildContext(WikiModelView mv, WebSession session, WikiPageInfo pageInfo, IDocument document) throws Exception {
		mv.setVmContent(TEMPLATE);
		WikiFile file = Environment.getProvider().getFile(pageInfo.getTopic(),document, session);
		mv.addObject("docid", document.getDocumentID().getID());
		mv.addObject("fileName", pageInfo.getTopic());
		// Divided by 1024 for display; with an integral size the quotient truncates, so 1536
		// becomes 1 and anything under 1024 shows as 0.
		mv.addObject("fileSize", file.getFileSize() / 1024L);
		mv.addObject("MIMEType", file.getContentType());
		// The download link is built from the document's own ID rather than the request's docid,
		// so it is correct even when the document was found through the topic.
		mv.addObject("downloadLink", ServletUtil.getDownloadLink(document.getDocumentID().getID(), 1, session));

		
		String title = session.getLocalization().getLocaleString("TXT_FILE");
		mv.addObject("pageTitle", title+":"+pageInfo.getTopic());
		
		// The class itself is passed so the template can reach its static members.
		mv.addObject("datetimelocale", DateTimeLocale.class);
		
		//Build version history, falling back to the topic with underscores instead of blanks
		Map<String, WikiPage> history = Environment.getProvider().getVersionHistory(pageInfo.getTopic(), pageInfo.getNamespace(), session);
		// A topic such as "My File" is retried as "My_File" when the first lookup returns no
		// versions.
		if(history.isEmpty()) {
			history = Environment.getProvider().getVersionHistory(pageInfo.getTopic().replace(" ", "_"), pageInfo.getNamespace(), session);
		}
		List<WikiPage> listOfHistory = new ArrayList<WikiPage>(history.values());
		// Reverses whatever iteration order the provider's map has before the list goes to the
		// template.
		Collections.reverse(listOfHistory);
		mv.addObject("historyList", listOfHistory);
	}
	
	private void buildNotFoundContext(String docid, String title, WikiModelView mv) throws Exception {
		WebSession session = mv.getWebSession();
		String titleString = session.getLocalization().getLocaleString("TXT_FILE");
		mv.addObject("pageTitle", titleString + ":" + title);
		
		Map<String, String> uploadParameters = new HashMap<String, String>();
		uploadParameters.put("docid", docid);
		
		// The upload page receives the topic in its query and the missing docid as a separate
		// parameter, so the upload can be tied to the requested ID.
		String pageLink = ServletUtil.getWikiLink("Special:Upload?topic=" + title, uploadParameters, session.getSubSessionName(), session.getContextPath(), mv.getTabSession());
		String uploadLink = HtmlUtil.tagLink(pageLink, new WikiMessage("file.notfound.link").getMessage(session), null);
		// The localized message and the upload link are concatenated directly, with nothing in
		// between.
		mv.addObject("pageContent", new WikiMessage("file.notfound.upload").getMessage(session) + "" + uploadLink);
	}
}

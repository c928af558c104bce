/*
 * Treats the requested topic as a document ID and redirects to that document's wiki page.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.util.ServletUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet redirects to the wiki page of the document with given document id.
 */
public class DocumentIDServlet extends CubeWikiServlet {	
	/**
	 * The target topic name is "Namespace:Topic", or only the topic for the PAGE namespace, e.g.
	 * FILE and report give "FILE:report". When no document is found, no redirect is set and the
	 * unchanged view goes on to normal layout.
	 */
	@Override
	protected WikiModelView handleRequest(HttpServletRequest request, HttpServletResponse response, WikiModelView referenceModelView, WikiPageInfo wikiPageInfo) throws Exception {
		log.debug("TopicName: "+wikiPageInfo.getTopicName());
		log.debug("Topic: "+wikiPageInfo.getTopic());
		log.debug("Namespace: "+wikiPageInfo.getNamespace());

		WikiPageInfo wikiPageInfoDoc = DoxisUtilities.getDocumentInfo(wikiPageInfo.getTopic(),referenceModelView.getWebSession());
		if (wikiPageInfoDoc!=null){
			wikiPageInfoDoc.setTopicName((!"PAGE".equals(wikiPageInfoDoc.getNamespace())?(wikiPageInfoDoc.getNamespace()+":"):"")+wikiPageInfoDoc.getTopic());
			referenceModelView.setRedirect(ServletUtil.getWikiLink(wikiPageInfoDoc, referenceModelView.getWebSession(),""));
		}
		return referenceModelView;
	}
}

/*
 * Shows the version history of a page. The provider's version map is stored unsorted in the HTTP
 * session under "session-history". A copy is sorted by ValueComparator, which is built over that
 * same map. The sorted versions, localized column labels and a form action for Special:Diff go to
 * the history.vm template.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HistoryServlet extends CubeWikiServlet {
	private static final String TEMPLATE = "history.vm";

	@Override
	protected WikiModelView handleRequest(HttpServletRequest request,
			HttpServletResponse response, WikiModelView mv, WikiPageInfo pageInfo)
			throws Exception {
		Map<String, WikiPage> history = Environment.getProvider().getVersionHistory(pageInfo.getTopic(true), pageInfo.getNamespace(), mv.getWebSession());
		request.getSession().setAttribute("session-history", history);
		ValueComparator comparator = new ValueComparator(history);
		// The TreeMap orders its keys by this comparator instead of by natural string order.
		TreeMap<String, WikiPage> sorted_map =  new TreeMap<String, WikiPage>(comparator);
		sorted_map.putAll(history);
		
		buildHistoryContext(mv, sorted_map, pageInfo);
		return mv;
	}
	
	private void buildHistoryContext(WikiModelView mv, Map<String, WikiPage> sorted_map, WikiPageInfo pageInfo) {
		mv.addObject("pageTitle", pageInfo.getTopic(true));
		
		// Exposes the OWASPHelper class to the template under "esc" so its static helpers can be
		// called there.
		mv.addObject("esc", OWASPHelper.class);
		
		// Labels are passed as WikiMessage objects rather than resolved strings.
		mv.addObject("historyTitle", new WikiMessage("history.title"));
		mv.addObject("historyAuthor", new WikiMessage("history.author"));
		mv.addObject("historyComment", new WikiMessage("history.comment"));
		mv.addObject("historyDate", new WikiMessage("history.date"));
		mv.addObject("historyVersion", new WikiMessage("history.version"));
		mv.addObject("historyCompareSubmit", new WikiMessage("history.compSubmit"));
		
		WebSession webSession = mv.getWebSession();
		// The topic name is encoded before going into the query string, and no extra parameters
		// are added.
		mv.addObject("historyActionUrl", ServletUtil.getWikiLink("Special:Diff?topic=" + EvitaWebHelper.encode(pageInfo.getTopicName()), null, 
				webSession.getSubSessionName(),webSession.getContextPath(), mv.getTabSession()));
		
		mv.addObject("historyList", sorted_map.values());
		
		mv.setVmContent(HistoryServlet.TEMPLATE);
	}
}

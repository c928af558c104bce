/*
 * Renders just the user menu panel in embedded-sidebar mode, using the session's stored embedded
 * menu instead of building one.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.model.Menu;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SidebarServlet extends CubeWikiServlet {

	/**
	 * this method just renders the link menu panel. Menu panel
	 * building occurs in the build user menu
	 */
	@Override
	protected WikiModelView handleRequest(HttpServletRequest request, HttpServletResponse response, WikiModelView model, WikiPageInfo info) throws Exception {
		// The template shows only the user menu. The embedSidebar flag is passed to it as "1".
		model.setVmTemplate("webcube/usermenuOnly.vm");
		model.addObject("embedSidebar", "1");
		return model;
	}

	@Override
	protected Menu buildUserMenu(WebSession session, String tabSession) throws Exception {
		// Overrides the base menu building and returns the embedded menu already kept in the wiki
		// session.
		return session.getWikiObjects().getWikiSession().getEmbeddedMenu();
	}
}

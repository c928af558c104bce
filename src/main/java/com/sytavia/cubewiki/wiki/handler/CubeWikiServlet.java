/*
 * Base request pipeline for wiki pages. handleRequestInternal creates a WikiModelView with the
 * default templates and marks the tab session as in-tab when the request asks for it. A blank,
 * non-special page request is resolved to a configured start topic, or ends early with a start
 * template. Otherwise the subclass's handleRequest builds the view, and unless that view is null,
 * a redirect or has redirect URL "no", loadLayout applies the skin and print template and builds
 * the user menu and tab menu. buildLayout and buildUserMenu are overridable so subclasses can
 * change which menus appear.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.VersionIdentifier;
import com.sytavia.cube.server.dms.keychange.CubeKeyChangeComponent;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.Menu;
import com.sytavia.cubewiki.wiki.model.WikiLink;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.session.Session;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.cubewiki.wiki.util.parser.WikiMenuParser;
import com.sytavia.evITAWeb.api.components.Component;
import com.sytavia.evITAWeb.framework.BluelineHelper;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class CubeWikiServlet {

	protected static final Logger log = Logger.getLogger(CubeWikiServlet.class.getName());

	// vm names
	protected static final String DEFAULT_VM_TPL = "webcube";
	protected static final String DEFAULT_VM_PAGE_TPL = "main";
	
	protected static final String PRINT_VM_TPL = "printable.vm";
	protected static final String CONTENT_VM_TPL = "view.vm";
	protected static final String ALIAS_VM_TPL = "alias.vm";
	protected static final String HTML_VM_TPL = "html.vm";
	protected static final String DMSSEARCH_VM_TPL = "dmssearch.vm";

	// request parameter
	protected static final String PARAM_SKIN = "skin";
	protected static final String PARAM_PRINT = "print";
	
	protected boolean layout = true;

	/**
	 * This method should be overridden by the target servlet.<br>
	 * It should return the necessary vm content and additional styles
	 * (print, screen, etc.).<br>
	 * 
	 * @param request
	 * @param response
	 * @param referenceModelView
	 * @param wikiPageInfo
	 * @return modelview
	 * 
	 * @throws Exception
	 */
	protected abstract WikiModelView handleRequest(HttpServletRequest request, HttpServletResponse response,
			WikiModelView referenceModelView, WikiPageInfo wikiPageInfo) throws Exception;

	/**
	 * Entry point for every wiki request; the subclass hook runs only after the start-page check
	 * and before layout, so subclasses see a fully resolved topic.
	 */
	public WikiModelView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		long start = System.currentTimeMillis();
		
		WikiModelView mav = new WikiModelView(DEFAULT_VM_TPL, CONTENT_VM_TPL, DEFAULT_VM_PAGE_TPL, request);
		if (mav.getTabSession() != null) {
			if (ServletUtil.getInTabFromRequest(request) == true) {
				mav.getWebSession().getWikiObjects().getWikiSession().setInTab(mav.getTabSession(),true);
			}
		}

		WikiPageInfo wikiPageInfo  = new WikiPageInfo(request); 

		// The global property "wiki.startpage" decides what a blank page shows: "Home" sets the
		// topic to Home and continues; "start.vm" becomes the content template and returns at
		// once; null, "", "0", "false", "null" or "default.vm" fall back to default.vm. The early
		// return skips handleRequest and all layout.
		if (wikiPageInfo.isBlankPageRequest() && !wikiPageInfo.isSpecialPage()) {
			String startpage = mav.getWebSession().getEvitaWebSession().getGlobalProperties().getGlobalProperty("wiki.startpage");

			// check if startpage != default
			if ((startpage != null) && (!startpage.contains(".vm")) && (!"default.vm".equals(startpage)) && 
					(!"".equals(startpage)) && (!"0".equals(startpage)) && (!"false".equals(startpage)) && (!"null".equals(startpage))) {
				wikiPageInfo.setTopic(startpage);
				wikiPageInfo.setTopicName(startpage);
			} else {
				if ((startpage != null) && (startpage.contains(".vm"))) {
					mav.setVmContent(startpage);
				} else {
					mav.setVmContent("default.vm");
				}
				return mav;
			}
		}

		// request target servlet to handle the request
		mav = handleRequest(request, response, mav, wikiPageInfo);

		// A null result, a redirect or redirect URL "no" means the response needs no menus or
		// skin, so layout is skipped.
		if ((mav != null) && (!mav.isRedirect()) && (!"no".equals(mav.getRedirectURL()))) {
			loadLayout(request, mav, wikiPageInfo);
		}
		
		long stop = System.currentTimeMillis();
		// The URI bytes are re-read as UTF-8 only for the log line; the empty catch keeps a
		// logging failure from breaking the response. Duration is in seconds, e.g. 1234 ms logs as
		// 1.234 s.
		try {
			log.info("Loaded page " + new String(request.getRequestURI().getBytes(),"UTF-8") + " (" + ((stop - start)/1000.0) + " s.)");
		} catch (Exception e) { }
		return mav;
	}

	/**
	 * Order matters: checkUserSkin may switch the template to the skin's template, and the print
	 * parameter then overrides it, so printing wins over any skin.
	 */
	protected void loadLayout(HttpServletRequest request, WikiModelView mav, WikiPageInfo wikiPageInfo) throws Exception {
		checkUserSkin(request, mav);

		if (request.getParameter(PARAM_PRINT) != null) {
			mav.setVmTemplate(PRINT_VM_TPL);
		}
		buildLayout(request, mav, wikiPageInfo);
	}

	/**
	 * A non-blank "skin" request parameter overrides the skin stored in the wiki session and is
	 * written back there, so it sticks for later requests. The template only changes when a
	 * template named skin plus ".vm" exists, e.g. skin=dark selects dark.vm. An empty skin leaves
	 * the view untouched.
	 */
	public void checkUserSkin(HttpServletRequest request, WikiModelView mav) throws Exception {
		if (mav == null) {
			return;
		}

		Session _wikiSession = mav.getWebSession().getWikiObjects().getWikiSession();

		if (_wikiSession == null) {
			return;
		}

		String skin = "";
		if (!StringUtils.isBlank(_wikiSession.getSkin())){
			skin = _wikiSession.getSkin();
		}
		if (!StringUtils.isBlank(request.getParameter(PARAM_SKIN))){
			skin = request.getParameter(PARAM_SKIN);
		}

		if (!"".equals(skin)) {
			mav.addObject(PARAM_SKIN, skin);
			_wikiSession.setSkin(skin);
			log.debug("context: "+request.getRequestURI());
			if (Environment.getTemplate().isTemplate(_wikiSession.getSkin() + ".vm")) {
				mav.setVmTemplate(_wikiSession.getSkin() + ".vm");
			}
		}


	}

	/**
	 * The user menu is built only when a content template is set and the page is not shown in a
	 * tab. Requests coming from keychange stop before the tab menu, and the DMS search template or
	 * an "embedSidebar" model object also suppress it.
	 */
	protected void buildLayout(HttpServletRequest request, WikiModelView mav, WikiPageInfo wikiPageInfo) throws Exception {
		mav.addObject("topic", wikiPageInfo.getTopicName());
		// user menu, unless the page is shown in a tab
		if ((mav.getVmContent() != null) && (mav.getWebSession().getWikiObjects().getWikiSession().isInTab(mav.getTabSession()) == false)) {
			mav.setUsrMenu(this.buildUserMenu(mav.getWebSession(), mav.getTabSession()));
		}
		
		if ("keychange".equals(request.getParameter("from"))) {
			return;
		}

		if ((mav.getVmContent() != null) && (!mav.getVmContent().equals(DMSSEARCH_VM_TPL) && (!mav.getObjects().containsKey("embedSidebar")))) {
			// % TAB MENU %
			mav.setTabMenu(this.buildTabMenu(request, wikiPageInfo, mav));
		}		
	}

	/**
	 * Reads the sidebar topic from the global property "wiki.sidebar", loads it as a PAGE document
	 * and parses its text into a Menu. A missing property, document or text yields null, and any
	 * exception is logged and also yields null.
	 */
	protected Menu buildUserMenu(WebSession webSession, String tabSession) throws Exception {
		if (webSession != null) {
			try {
				String topic = webSession.getEvitaWebSession().getGlobalProperties().getGlobalProperty("wiki.sidebar");
				if ((topic == null) || ("".equals(topic))) {
					return null;
				}
				IDocument document = DoxisUtilities.getDocumentFromIdOrSearchTerm(webSession, tabSession, null, topic, "PAGE", "");
				WikiPage menuPage = null;
				if (document != null) {
					menuPage = Environment.getProvider().getPage(topic, "PAGE", document, webSession);
				}

				if ((menuPage == null) || (menuPage.getText() == null)) {
					return null;
				} else {
					Menu menu = new WikiMenuParser().parse(menuPage.getText());
					// kept for the embedded sidebar (SidebarServlet)
					webSession.getWikiObjects().getWikiSession().setEmbeddedMenu(menu);
					return menu;
				}
			} catch (Exception e) {
				log.warn("Can't build usermenu", e);
			}
		}
		return null;
	}

	/**
	 * Returns an empty array when the web session is invalid, and null when the tab belongs to a
	 * key change mask or the document is removed. Otherwise it builds History, Edit and View links
	 * in that order, each carrying the redirect parameters.
	 */
	protected WikiLink[] buildTabMenu(HttpServletRequest request, WikiPageInfo info, WikiModelView refMAV) throws Exception {
		WebSession webSession = refMAV.getWebSession();

		if (WebSession.isWebSessionInValid(request, webSession.getSubSessionName(), false) == true) {
			return new WikiLink[] {};
		}

		String docId = request.getParameter("docid");
		String tabSession = refMAV.getTabSession();
		// The literal string "null" is treated as no tab session.
		if ("null".equals(tabSession)) {
			tabSession = null;
		}
		if ( (tabSession != null) && (!("".equals(tabSession))) ) {
			Component component = webSession.getMaskById(tabSession);
			if ((component != null) && (component instanceof CubeKeyChangeComponent)) {
				return null;
			}
		}

		// The document ID falls back from "docid" to "page_1" and then "page_2", so difference
		// pages still get links to their document.
		if ((docId == null) || "".equals(docId)) {
			docId = request.getParameter("page_1");
		}

		if ((docId == null) || "".equals(docId)) {
			docId = request.getParameter("page_2");
		}

		// Without a topic, the model's "pageTitle" object is used as the topic.
		if (info.getTopic()==null){
			info.setTopic(refMAV.getObject("pageTitle").toString());
		}
		
		// no such page with given title, check docid
		IDocument document = DoxisUtilities.getDocumentFromIdOrSearchTerm(webSession, refMAV.getTabSession(), docId, info.getTopic(), info.getNamespace(), info.getCustomNamespace());

		// version=newest swaps the resolved document for its newest version before its ID is read.
		if ("newest".equals(request.getParameter("version"))) {
			document = webSession.getDMSSession().getDocumentServer().searchDocumentVersion(webSession.getDMSSession().getSession(), document, VersionIdentifier.NEWEST_VERSION);
		}

		// fallback to document id
		if (document != null) {
			// The resolved document's ID replaces the request's docId, so the links point to the
			// document actually found.
			docId = document.getDocumentID().getID();
			if (document.isRemoved() == true) {
				return null;
			}
		}

		String redirectedFromDocid = EvitaWebHelper.getValueWithoutNull(request.getParameter("redirectedfromdocid"));
		String redirectedFromTopic = EvitaWebHelper.getValueWithoutNull(request.getParameter("redirectedfromtopic"));
		List<WikiLink> tabLinks = new LinkedList<WikiLink>();
		WikiLink link;
		
		if (info.isAdminPage()) {
		}
		
		// Upload pages, the search special page and disambiguation pages get no tabs.
		if ((this instanceof UploadServlet) || ("search".equalsIgnoreCase(info.getSpecial())) || (info.isDisambiguation())) {
			return tabLinks.toArray(new WikiLink[tabLinks.size()]);
		}

		String namespace = info.getNamespace();
		if (namespace.equalsIgnoreCase("PAGE")) {
			namespace = "";
		}

		// On the edit page itself only the View link is added.
		if (!"edit".equalsIgnoreCase(info.getSpecial())) {
			// History is offered only for namespaces that are neither image nor FILE, and not
			// inside a tab.
			if (!Environment.isImage(namespace) && (!info.isInTab()) && (!"FILE".equalsIgnoreCase(namespace))) {
				// link to the history
				link = new WikiLink("Special:History");
				link.setLabel(new WikiMessage("tab.common.history").getMessage(webSession));
				link.addParam("topic", info.getTopicName());
				link.addParam("docid", docId);
				link.addParam("redirectedfromdocid", redirectedFromDocid);
				link.addParam("redirectedfromtopic", redirectedFromTopic);
				tabLinks.add(link);
			}

			// link to the edit
			link = new WikiLink("Special:Edit");
			link.setLabel(new WikiMessage("tab.common.edit").getMessage(webSession));
			link.addParam("topic", info.getTopicName());
			link.addParam("docid", docId);
			link.addParam("redirectedfromdocid", redirectedFromDocid);
			link.addParam("redirectedfromtopic", redirectedFromTopic);
			
			String enabled = webSession.getEvitaWebSession().getGlobalProperties().getGlobalProperty("htmlPagesEnabled");
			IDescriptor descriptor = webSession.getWikiObjects().getWikiSession().getClient().getTypeDescriptor(webSession);
			// "new=1" asks the edit page to create a document. It applies when no content type was
			// requested, no document exists, htmlPagesEnabled is not "", "0" or "false" (an unset
			// property passes), and the client has a type descriptor.
			if ((request.getParameter("contenttype")==null) && (document==null) && (!"".equals(enabled)) && (!"0".equals(enabled)) && (!"false".equals(enabled)) && (descriptor!=null)){
				link.addParam("new","1");
			}
			
			// The Edit tab is shown only with the ID_EditDocument right and when the document is
			// not frozen.
			if (webSession.checkRight("ID_EditDocument") && !(BluelineHelper.isDocumentFrozen(document)) ) {
				tabLinks.add(link);
			}
		}

		// link to the view
		link = new WikiLink(info.getTopicName());
		link.setLabel(new WikiMessage("tab.common.view").getMessage(webSession));
		link.addParam("name", "view");
		link.addParam("redirectedfromdocid", redirectedFromDocid);
		link.addParam("redirectedfromtopic", redirectedFromTopic);
		tabLinks.add(link);

		return tabLinks.toArray(new WikiLink[tabLinks.size()]);
	}

}

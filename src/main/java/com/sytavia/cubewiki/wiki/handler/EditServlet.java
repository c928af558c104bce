/*
 * Serves the wiki edit action. handleRequest first sends three kinds of request elsewhere: content
 * type 2, image or FILE pages, and FORMDATA pages. Any other page is loaded and merged with the
 * submitted form fields by buildWikiPage, cached, and locked when it is wiki content.
 * buildEditorContext then fills the editor view and buildPreview renders a preview if one was
 * asked for. saveWikiPage stores the page when save or publish is present. Where a method writes
 * HTML straight into the response, null is returned to the caller instead of a view.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IUser;
import com.sytavia.blueline.metaDataComponents.IArchiveClass;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.WikiServlet;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.WikiCache;
import com.sytavia.cubewiki.wiki.WikiUtil;
import com.sytavia.cubewiki.wiki.forms.Wikiform;
import com.sytavia.cubewiki.wiki.model.WikiLink;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.render.engine.EngineWikiModel;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.LocalizationHelper;
import com.sytavia.evITAWeb.cube.CubeHelper;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;
import com.sytavia.sedna.client.bluelineimpl.system.Session;

import de.serac.bluelineimpl.interfaces.IInternalSession;
import de.serac.bluelineimpl.interfaces.ILockDescriptor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.Element;

import org.apache.commons.lang3.StringUtils;

public class EditServlet extends CubeWikiServlet {

	/**
	 * Template for non-HTML pages; HTML pages get HTML_VM_TPL instead in buildEditorContext.
	 */
	private static final String TEMPLATE = "edit.vm";
	/**
	 * Presence of save or publish makes saveWikiPage store the page, and buildWikiPage then takes
	 * the submitted text. With workflow on, their values also set the release status.
	 */
	private static final String SAVE = "save";
	private static final String PREVIEW = "preview";
	private static final String PUBLISH = "publish";
    private static final String CONTENTS = "contents";
    private static final String ARCHIVECLASS = "archiveClassId";
    private static final String VERSION_COMMENT = "editComment";
    private static final String MINORVERSION = "minorVersion";
    private static final String PREV_WIKIFORM = "previewWikiform";
    /**
     * Compared case-sensitively, both for the wikiWorkflowEnabled property and for the save and
     * publish values.
     */
    private static final String FALSE = "false";
    /**
     * Parsed as an int by buildWikiPage; the value "2" makes handleRequest redirect before any
     * editing.
     */
    private static final String CONTENTTYPE = "contenttype";
    
    @Override
	protected WikiModelView handleRequest(HttpServletRequest request,HttpServletResponse response,
			WikiModelView view, WikiPageInfo pageInfo) throws Exception {

    	
		WebSession  webSession = view.getWebSession();
		// Content type "2" skips the editor and redirects to the topic link, passing intab as "1"
		// or "0" and the content type along.
		if (request.getParameter(CONTENTTYPE)!=null && request.getParameter(CONTENTTYPE).equals(String.valueOf(2))){
			Map params = new HashMap();
			params.put("intab", pageInfo.isInTab()?"1":"0");
			params.put(CONTENTTYPE, request.getParameter(CONTENTTYPE));
			view.setRedirect(ServletUtil.getWikiLink(pageInfo.getTopic(), params, webSession.getSubSessionName(), webSession.getContextPath(),view.getTabSession()));
			return view;
		}else if(Environment.isImage(pageInfo.getNamespace()) || "FILE".equalsIgnoreCase(pageInfo.getNamespace())){
			String docid = pageInfo.getDocid();
			if(StringUtils.isBlank(docid)){
				IDocument doc = DoxisUtilities.searchDocument(pageInfo.getTopic(), pageInfo.getNamespace(), pageInfo.getCustomNamespace(), webSession);
				if(doc!=null){
					docid = doc.getDocumentID().getID();
				}
			}
			Map params = new HashMap();
			params.put("docid",docid );
			params.put("intab", request.getParameter("intab"));
			// The topic is appended as a query string to the Special:Upload name before the link
			// is built.
			view.setRedirect(ServletUtil.getWikiLink("Special:Upload?topic="+pageInfo.getTopic(), params, webSession.getSubSessionName(), webSession.getContextPath(),view.getTabSession()));
			return view;
		} else if ("FORMDATA".equalsIgnoreCase(pageInfo.getNamespace())) {
			Map params = new HashMap();
			params.put("editformdata", "true");
			params.put("docid", pageInfo.getDocid());
			view.setRedirect(ServletUtil.getWikiLink(pageInfo.getTopicName(), params, webSession.getSubSessionName(), webSession.getContextPath(),view.getTabSession()));
			return view;
		} else {
	    	// Built before locking and rendering, so submitted text, version and release status
	    	// are already on the page that later steps use.
	    	WikiPage wikiPage = buildWikiPage(request, pageInfo, webSession, view.getTabSession());
			// Only pages that already have a document id are put in the session's page map; a new
			// page has no key yet.
			if (wikiPage.getDocumentId() != null)
				webSession.getCache().getWikiPagesMap().put(wikiPage.getDocumentId(),wikiPage);
	
			// Only wiki content is locked. If another user holds the lock, a page leading back to
			// view mode is written and null is returned, so no editor view is rendered.
			if (wikiPage.isWikiContent()){
				String lockUserLogin = lockWikiPage(wikiPage, webSession);
				if(lockUserLogin != null){
					redirectToViewMode(request, response, view.getTabSession(), webSession, wikiPage.getDocumentId(), lockUserLogin);
					return null;
				}
			}
			request.setAttribute("docid", wikiPage.getDocumentId());
			String wikiWorkflowEnabled = view.getWebSession().getEvitaWebSession().getGlobalProperties().getGlobalProperty("wikiWorkflowEnabled");
	 		// Workflow counts as on unless the property is null, empty, "0" or exactly "false";
	 		// for example "1" or "true" turn it on.
	 		if(wikiWorkflowEnabled != null && !"".equals(wikiWorkflowEnabled)  && !"0".equals(wikiWorkflowEnabled) && ! FALSE.equals(wikiWorkflowEnabled) ){
				// Writes a dialog script into the response when an older version is opened;
				// handling continues afterwards.
				showNewestVersionDialog(request, response, view, wikiPage);
	 		}
			// Editor context comes before the preview, because on a plain open it rewrites
			// placeholders in the text that the preview and template then show.
			buildEditorContext(request, view, wikiPage, webSession.getLocalization().getLocale());
			buildPreview(request, wikiPage, view);
			return saveWikiPage(request, response, view, wikiPage);
		}
	}
    
    /**
     * Acts only when no version parameter was sent and the page is neither the newest version nor
     * new (version "NONE"). Wiki content links back to Special:Edit with topic and docid; other
     * pages link to their topic view.
     */
    private void showNewestVersionDialog(HttpServletRequest request, HttpServletResponse response, WikiModelView view, WikiPage wikiPage) throws Exception{
		if(request.getParameter("version") == null){
			if(!wikiPage.isNewestVersion() && !"NONE".equals(wikiPage.getVersion())){
				Map params = new HashMap();
				params.put("intab", ServletUtil.getInTabFromRequest(request)?"1":"0");
				String wikiLink = null;
				if (wikiPage.isWikiContent()) {
			    	params.put("topic", wikiPage.getTopic());
			    	params.put("docid", wikiPage.getDocumentId());
					wikiLink = ServletUtil.getWikiLink("Special:Edit", params, view.getWebSession().getSubSessionName(),view.getWebSession().getContextPath(),view.getTabSession());
				} else {
					wikiLink = ServletUtil.getWikiLink(wikiPage.getTopic(), params, view.getWebSession().getSubSessionName(),view.getWebSession().getContextPath(),view.getTabSession());
				}
	
				response.getWriter().println("<!DOCTYPE html><html><head>");
				response.getWriter().println(CubeHelper.getJavascripts("../"));
				response.getWriter().println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" /></head><body>");
				response.getWriter().println("<script type=\"text/javascript\">");
				// The link is escaped for a single-quoted JavaScript string, because it is written
				// into script code.
				response.getWriter().println("\tgetMainWindow().openNewestVersionChooser4wiki(window,'"+OWASPHelper.escapeJavaScript(wikiLink)+"');");
				response.getWriter().println("</script>");
				response.getWriter().println("</body></html>");
			}
		}
	}

    /**
     * Writes a page that shows the localized "locked" message followed by the lock owner's login,
     * then navigates to the topic view for the document. When the window has an opener, that
     * opener also gets the focus.
     */
    private void redirectToViewMode(HttpServletRequest request, HttpServletResponse response, String tabId, WebSession webSession, String docId, String userlogin) throws Exception{
		Map params = new HashMap();
		params.put("docid", docId);
		params.put("intab", ServletUtil.getInTabFromRequest(request)?"1":"0");
		String wikiLink = ServletUtil.getWikiLink(EvitaWebHelper.encode(ServletUtil.getTopicNameFromRequest(request)), params, webSession.getSubSessionName(), webSession.getContextPath(),tabId);
		String title = "Info";
		String msg = webSession.getLocalization().getLocaleString("wiki.document.locked") + " "+userlogin;
	
		response.getWriter().println("<!DOCTYPE html><html><head>");
		response.getWriter().println(CubeHelper.getJavascripts("../"));
		response.getWriter().println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" /></head><body>");
		response.getWriter().println("<script type=\"text/javascript\">");
		response.getWriter().println("\tgetMainWindow().openinfodialog4wiki('"+OWASPHelper.escapeJavaScript(title)+"','"+OWASPHelper.escapeJavaScript(msg)+"',window);");
		response.getWriter().println("\tif(window.opener){");
		response.getWriter().println("      window.location.href='"+OWASPHelper.escapeJavaScript(wikiLink)+"';");
		response.getWriter().println("      window.opener.focus();");
		response.getWriter().println("\t}else{");
		response.getWriter().println("    window.location.href='"+OWASPHelper.escapeJavaScript(wikiLink)+"';");
		response.getWriter().println("\t}");
		response.getWriter().println("</script>");
		response.getWriter().println("</body></html>");
    }

    /**
     * Returns the login of another user holding the lock, or null when there is no document, when
     * this call set the lock, or for any other lock state. The casts need the DMS session to
     * implement both Session and IInternalSession.
     */
    private String lockWikiPage(WikiPage wikiPage, WebSession webSession){
    	IDocument doc = wikiPage.getDocument();
    	ISession session = webSession.getDMSSession().getSession();
		if(doc != null){
    		ILockDescriptor lock = ((Session)session).isLocked(doc);
    		int lockstate = lock.getLockState();
    		// 0: not locked, 2: locked by another user
    		if(0 == lockstate){
    			((IInternalSession) session).lockDocument(doc);
    			log.debug("Locked WikiDocument:"+doc.getDocumentID().getID()+" user: "+session.getUser().getLogin());
    		}else if(2 == lockstate){
    			String owner = lock.getLockOwner();
    			// A lock with no known owner returns null, so editing goes on without a lock.
    			if(owner != null){
    				IUser user = webSession.getDMSSession().getDocumentServer().getUser(session, owner);
    				log.debug("WikiDocument:"+doc.getDocumentID().getID()+" is locked by :"+user.getLogin());
    				return user.getLogin();
    			}
    		}
    	}
    	return null;
    }

    /**
     * Without save or publish the edit view is returned as it is. Otherwise the page is stored
     * through the provider, and its cache entry is cleared only when a document id comes back.
     */
    private WikiModelView saveWikiPage(HttpServletRequest request, HttpServletResponse response, WikiModelView view, WikiPage wikiPage) throws Exception{
		WebSession webSession = view.getWebSession();
    	if(request.getParameter(SAVE) != null || request.getParameter(PUBLISH) != null){
    		String docId = Environment.getProvider().putPage(wikiPage, view.getWebSession(), view.getTabSession());
    		if(docId != null){
   				webSession.getCache().clearWikiPage(wikiPage);
    		}
    		// A fresh view with empty names, so the objects set on the edit view are not carried
    		// into the redirect.
    		WikiModelView newView = new WikiModelView("","","", request);
    		Map params = new HashMap();
    		params.put("docid", docId);
    		params.put("intab", ServletUtil.getInTabFromRequest(request)?"1":"0");
			// A new page (version "NONE") open in a registered tab gets a script that gives the
			// tab its new document id, and null is returned.
			if(wikiPage.getVersion().equals("NONE") && webSession.getWikiObjects().getWikiSession().isInTab(view.getTabSession())){
				String topicNameFromRequest = ServletUtil.getTopicNameFromRequest(request);
				response.getWriter().println("<!DOCTYPE html><html><head>");
				response.getWriter().println(CubeHelper.getJavascripts("../"));
				response.getWriter().println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />");
				response.getWriter().println("</head><body>");
				response.getWriter().println("<script type=\"text/javascript\">");
				response.getWriter().println("getMainWindow().updateTabWithNewDocId('"+OWASPHelper.escapeJavaScript(docId)+"','"+OWASPHelper.escapeJavaScript(topicNameFromRequest)+"');");
				response.getWriter().println("</script>");
				response.getWriter().println("</body></html>");
				return null;
    		}else if(wikiPage.getVersion().equals("NONE") && (view.getTabSession() != null && !view.getTabSession().trim().isEmpty())){
        		// Any %2F produced by encoding the topic is turned back into "/", so a topic such
        		// as "A/B" keeps its slash in the link.
        		String wikiLink = ServletUtil.getWikiLink(EvitaWebHelper.encode(ServletUtil.getTopicNameFromRequest(request)).replace("%2F", "/"), params, webSession.getSubSessionName(), webSession.getContextPath(),view.getTabSession());
				response.getWriter().println("<!DOCTYPE html><html><head>");
				response.getWriter().println(CubeHelper.getJavascripts(""));
				response.getWriter().println("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />");
				response.getWriter().println("</head><body>");
				response.getWriter().println("<script type=\"text/javascript\">");
				response.getWriter().println("window.location.href='"+OWASPHelper.escapeJavaScript(wikiLink)+"';");
				response.getWriter().println("getMainWindow().reloadNavigation();");
				response.getWriter().println("</script>");
				response.getWriter().println("</body></html>");
				return null;
    		}
    		// Saved pages that are not new go to the topic view by an ordinary redirect carrying
    		// docid and intab.
    		newView.setRedirect(ServletUtil.getWikiLink(EvitaWebHelper.encode(ServletUtil.getTopicNameFromRequest(request)).replace("%2F", "/"), params, webSession.getSubSessionName(), webSession.getContextPath(),view.getTabSession()));
			return newView;
    	}else{
			return view;	
    	}
	}

    /**
     * Resolves the document from the docid parameter or by a search on topic and namespaces, then
     * loads the page through the provider. A contenttype value that is not numeric throws
     * NumberFormatException.
     */
    private WikiPage buildWikiPage(HttpServletRequest request, WikiPageInfo pageInfo, WebSession webSession, String tabId) throws Exception{
    	String docid = request.getParameter("docid");
		String topic = pageInfo.getTopic();
    	String namespace = pageInfo.getNamespace();
    	String customNamespace = pageInfo.getCustomNamespace();
    	
		IDocument doc = DoxisUtilities.getDocumentFromIdOrSearchTerm(webSession, tabId, docid, topic, namespace, customNamespace);
		
    	WikiPage wikiPage = Environment.getProvider().getPage(topic, namespace, customNamespace, doc, webSession);
		if (request.getParameter(CONTENTTYPE)!=null)
			wikiPage.setContentType(Integer.parseInt(request.getParameter(CONTENTTYPE)));
		
		// Submitted text is applied only on preview, save or publish. It comes from contents
		// unless the page is HTML or editor1 was sent; in that case editor1 is used and content
		// type 2 is forced.
		if (request.getParameter(PREVIEW)!=null || request.getParameter(SAVE)!=null || request.getParameter(PUBLISH)!=null){
			if(!wikiPage.isHtmlContent() && request.getParameter("editor1")==null)
				wikiPage.setText(request.getParameter(CONTENTS));
			else{
				wikiPage.setText(request.getParameter("editor1"));
				wikiPage.setContentType(2);
			}
		}
		if(request.getParameter(ARCHIVECLASS)!=null)
			wikiPage.setArchiveClassId(request.getParameter(ARCHIVECLASS));
		if(request.getParameter(VERSION_COMMENT)!=null)
			wikiPage.setVersionComment(request.getParameter(VERSION_COMMENT));
		String wikiWorkflowEnabled = webSession.getEvitaWebSession().getGlobalProperties().getGlobalProperty("wikiWorkflowEnabled");
 		if(wikiWorkflowEnabled != null && !"".equals(wikiWorkflowEnabled)  && !"0".equals(wikiWorkflowEnabled) && ! FALSE.equals(wikiWorkflowEnabled)){
			// Save sets release status 1 and publish sets 0; publish is checked second, so it wins
			// when both are sent.
			if(request.getParameter(SAVE) != null && !FALSE.equals(request.getParameter(SAVE))){
				wikiPage.setReleaseStatus(1);
			}
			if(request.getParameter(PUBLISH) != null && !FALSE.equals(request.getParameter(PUBLISH))){
				wikiPage.setReleaseStatus(0);
			}
 		}
		// Raises the minor part of the version: "3.4" becomes "3.5", "3" becomes "3.1", and
		// "1.2.3" splits to "1" and "2", giving "1.3". A minor part that is not numeric throws.
		if(request.getParameter(MINORVERSION) != null){
			String newVersion = null;
	    	if (wikiPage.getVersion().contains(".")){
		    	String [] versionArray = wikiPage.getVersion().split("\\."); 
		    	int minorVersion = Integer.parseInt(versionArray[1]);
		    	minorVersion += 1;
		    	newVersion = versionArray[0] + "." + minorVersion  ;
	    	}else
	    		newVersion = wikiPage.getVersion() + ".1";
	    	wikiPage.setVersion(newVersion);
		}
		return wikiPage;
    }

    /**
     * Runs only when preview was sent. The text passes, in this order, through descriptor
     * replacement, DMS search rendering, the engine's render, bracket escaping and JS method-name
     * replacement, and the result is stored as "preview".
     */
    private void buildPreview(HttpServletRequest request, WikiPage wikiPage, WikiModelView view) throws Exception{
		if (request.getParameter(PREVIEW)!=null) {
			// parseInfos runs before categories and aliases are read off the page below.
			Environment.getEngine().parseInfos(wikiPage, view.getWebSession(), view.getTabSession());
			String previewOut = SearchServlet.renderDmsSearch(view,EngineWikiModel.replaceDescriptors(view.getWebSession(),wikiPage), wikiPage, ServletUtil.getInTabFromRequest(request));
			previewOut = Environment.getEngine().render(previewOut, wikiPage.getTopic(), wikiPage.getNamespace(),view.getTabSession(),view.getWebSession());
			
			view.addObject("hasCategory", !wikiPage.getCategories().isEmpty());
			if (!wikiPage.getCategories().isEmpty()){
				view.addObject("categories", wikiPage.getCategories());
				view.addObject("category", new WikiMessage("wiki.category").getMessage(view.getWebSession()));
			}
			view.addObject("hasAlias", !wikiPage.getAlias().isEmpty());
			if (!wikiPage.getAlias().isEmpty()){
				view.addObject("aliases", wikiPage.getAlias());
				view.addObject("alias", "Alias");
			}
			
			// FORM pages are HTML-unescaped before bracket escaping, and then compiled and
			// rendered as a Wikiform.
			if (wikiPage.getNamespace().equalsIgnoreCase("FORM")) previewOut = OWASPHelper.unescapeHtml(previewOut);
			previewOut = ServletUtil.escapeBracketsOfNonHtmlTags(previewOut);
			if (wikiPage.getNamespace().equalsIgnoreCase("FORM")) {
				view.addObject("previewWikiform", true);
				Wikiform wikiform = Wikiform.compile(previewOut);
				previewOut = wikiform.render();
			}			
			previewOut = ServletUtil.replaceJsMethodNames(previewOut);
			view.addObject("preview", previewOut);
			
		}
    }

    /**
     * The title prefix is added only for a custom namespace whose upper-cased name is in
     * customNamespaceList; for example namespace "Hr" with "HR" listed gives the title "Hr:Topic".
     */
    private void buildEditorContext(HttpServletRequest request, WikiModelView view, WikiPage wikiPage, Locale locale) throws Exception{
    	String namespacePrefix = "";
    	
    	if (wikiPage.getCustomNamespace() != null)
    		namespacePrefix = WikiServlet.customNamespaceList.contains(wikiPage.getCustomNamespace().toUpperCase()) ? wikiPage.getCustomNamespace() + ":" : "";
    	
		WebSession webSession = view.getWebSession();
		
		// Placeholders are refreshed only when the editor is first opened; submitted text is left
		// as the user typed it.
		if(request.getParameter(SAVE)==null && request.getParameter(PUBLISH)==null && request.getParameter(PREVIEW)==null){
			// Replace technical name and id
			String matchingPatternId = "(?<=\\[\\[##)(.*?)##:(.*?)(?=\\]\\])";
			String matchingPatternName = "(?<=\\[\\[\u00A7\u00A7)(.*?)\u00A7\u00A7:(.*?)(?=\\]\\])";
	        Pattern PATTERN_ID = Pattern.compile(matchingPatternId);
	        Pattern PATTERN_NAME = Pattern.compile(matchingPatternName);
	        
	        Matcher matcherId = PATTERN_ID.matcher(wikiPage.getText());
	        int start = 0;
	        // Each search starts at the end of the previous match in the text read at the start of
	        // the loop, even after setText has changed the page text.
	        while( matcherId.find( start )) {
	        	String[] parts = matcherId.group(0).split("\\s*(##:)\\s*");
	        	if(parts!=null && parts.length>1){
	        		IDescriptor desc = webSession.getDMSSession().getDocumentServer().getDescriptor(parts[0], webSession.getDMSSession().getSession());
	        		if(desc!=null && !WikiUtil.isStandardDescriptor(webSession, desc) && parts[1].equals(wikiPage.getAttribute(desc.getName()))){
	        			String name = "";
		        		if(desc.getMultiValueType() == 0){
		        			name = (String) wikiPage.getAttribute(desc.getName());
		        		}else{
		        			name = (String) wikiPage.getAttribute(desc.getName());
		        		}
		        		// Pattern.quote and quoteReplacement make this a literal replacement of
		        		// every occurrence of the whole placeholder.
		        		String text = wikiPage.getText().replaceAll(Pattern.quote("[[##"+desc.getId()+"##:"+parts[1]+"]]"), Matcher.quoteReplacement("[[##"+desc.getId()+"##:"+name+"]]"));
		        		wikiPage.setText(text);
	        		}
	        	}
	            start = matcherId.end();
	        }
	        
	        Matcher matcherName = PATTERN_NAME.matcher(wikiPage.getText());
	        start = 0;
	        String parts[];
	        while( matcherName.find( start )) {
	        	parts = matcherName.group(0).split("\\s*(\u00A7\u00A7:)\\s*");
	        	if(parts!=null && parts.length>1){
	        		// Name placeholders look like "[[§§Name§§:value]]", and the descriptor is
	        		// looked up by its name. The text is rewritten only when the value differs
	        		// from the page attribute.
	        		IDescriptor desc = webSession.getDMSSession().getDocumentServer().getDescriptorForName(webSession.getDMSSession().getSession(), parts[0]);
	        		if(desc!=null && !WikiUtil.isStandardDescriptor(webSession, desc) && ((desc.getMultiValueType() == 0 && !parts[1].equals(wikiPage.getAttribute(desc.getName()))) 
	        																   || (desc.getMultiValueType() != 0 && !Objects.deepEquals(parts[1].split(","), wikiPage.getAttribute(desc.getName()))))){
	        			String name = "";
		        		if(desc.getMultiValueType() == 0){
		        			name = (String) wikiPage.getAttribute(desc.getName());
		        		}else{
		        			// The array is joined with commas, so {"a","b"} becomes "a,b"; a null
		        			// array gives "".
		        			String names[] = (String[]) wikiPage.getAttribute(desc.getName());
		        			for(int i=0;names!=null && i<names.length;i++){
		        				name += names[i];
		        				if(i<names.length-1){
		        					name += ",";
		        				}
		        			}
		        		}
		        		String text = wikiPage.getText().replaceAll(Pattern.quote("[[\u00A7\u00A7"+desc.getName()+"\u00A7\u00A7:"+parts[1]+"]]"), Matcher.quoteReplacement("[[\u00A7\u00A7"+desc.getName()+"\u00A7\u00A7:"+name+"]]"));
		        		wikiPage.setText(text);
	        		}
	        	}
	            start = matcherName.end();
	        }
		}
		
		if (wikiPage.isHtmlContent() ) {
			// For HTML pages, text held in htmlPageCache under the topic replaces the page text.
			Element element = WikiCache.retrieveFromCache("htmlPageCache", wikiPage.getTopic());
            if(element!=null){
       			wikiPage.setText(element.getValue().toString());
            }
		}
		view.addObject("pageTitle", namespacePrefix + wikiPage.getTopic());
		view.addObject("wikiDocument", wikiPage);

		// Exposes the OWASPHelper class to the template so it can escape values.
		view.addObject("esc", OWASPHelper.class);
		
		view.addObject("editTitle", new WikiMessage("editor.header"));
		view.addObject("editLegend", new WikiMessage("editor.fieldset.legend"));
		view.addObject("editComment", new WikiMessage("editor.label.editComment"));
		view.addObject("previewLabel", new WikiMessage("editor.message.preview"));
		view.addObject("previewMsg", new WikiMessage("editor.message.preview.detail"));
		// Archive classes offered in the editor; with workflow on, each class id is mapped to
		// whether the user holds right 64 on it.
		IArchiveClass[] archiveClasses = webSession.getWikiObjects().getWikiSession().getClient().getValidArchiveClasses(webSession);
		view.addObject("archiveClasses",archiveClasses);
 		String wikiWorkflowEnabled = view.getWebSession().getEvitaWebSession().getGlobalProperties().getGlobalProperty("wikiWorkflowEnabled");
 		if(wikiWorkflowEnabled != null && !"".equals(wikiWorkflowEnabled)  && !"0".equals(wikiWorkflowEnabled) && ! FALSE.equals(wikiWorkflowEnabled) ){
 			Map archiveClassesRights = new HashMap();
 			for(IArchiveClass a : archiveClasses){
 				archiveClassesRights.put(a.getID(),  webSession.getDMSSession().getDocumentServer().getSecurityManager().hasRight(webSession.getDMSSession().getSession(), a, 64L));
 			}
	 		view.addObject("archiveClassesRights",archiveClassesRights);
 			// New pages show "neu"; other pages show the localized name of their release status.
 			String releaseStatus = "neu";
	 		if(!"NONE".equals(wikiPage.getVersion())){
	 			releaseStatus = LocalizationHelper.getLocalizedReleaseStateString(webSession, wikiPage.getReleaseStatus());
	 		}
	 		view.addObject("releaseStatus", releaseStatus);
 		}

		// HTML pages hand the text to the template as pageContent and use the HTML template.
		if (wikiPage.isHtmlContent() ) {
			view.addObject("pageContent", wikiPage.getText());	
			view.setVmContent(HTML_VM_TPL);
		}else{
			view.setVmContent(TEMPLATE);
		}
	}
    
    /**
     * Takes the inherited tab menu and adds a ViewButtonInEditPage parameter to the first link
     * whose name parameter is "view". Links without a name are skipped.
     */
    @Override
	protected WikiLink[] buildTabMenu(HttpServletRequest request, WikiPageInfo pageInfo, WikiModelView view) throws Exception {
		WikiLink[] tabMenu = super.buildTabMenu(request, pageInfo, view);
		String name = "";
		for (WikiLink link : tabMenu) {
			name = link.getParams().get("name");
			
			if (name != null)
				if ("view".equals(name)) {
					link.addParam("ViewButtonInEditPage", "");
					break;
				}
		}
		return tabMenu;
	}

}

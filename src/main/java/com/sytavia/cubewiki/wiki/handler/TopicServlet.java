package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.blueline.metaDataComponents.IArchiveClass;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.render.engine.EngineWikiModel;
import com.sytavia.cubewiki.wiki.server.ClientProfile;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.LocalizationHelper;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;
import com.sytavia.sedna.client.bluelineimpl.system.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for displaing a wiki page.
 * The topic name is given via a parameter. 
 *
 */
public class TopicServlet extends CubeWikiServlet {

	
	/* (non-Javadoc)
	 * @see com.sytavia.cubewiki.wiki.handler.CubeWikiServlet#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.sytavia.cubewiki.wiki.model.WikiModelView, com.sytavia.cubewiki.wiki.model.WikiPageInfo)
	 */
	@Override
	protected WikiModelView handleRequest(HttpServletRequest request, HttpServletResponse response, WikiModelView modelView, WikiPageInfo pageInfo) throws Exception {
		// A redirect value of "no" shows the alias page for the requested name instead of loading
		// the target page.
		if ("no".equals(pageInfo.getRedirect())) {
			return createRedirectView(modelView, pageInfo);
		}
		WikiPage page = Environment.getProvider().getPageFromProvider(pageInfo, modelView, request.getParameter("fulltext"), request.getParameter("version"));
		// A page that is itself a redirect is never rendered here; the view only carries the
		// redirect link.
		if (page.isRedirect()) {
			return handleRedirect(modelView, page, pageInfo);
		} 
		if (request.getParameter("contenttype")!=null) { 
			// The parameter must be an integer; any other value makes parseInt throw and fails the
			// request.
			page.setContentType(Integer.parseInt(request.getParameter("contenttype")));
		}
		// Runs before rendering so that a page whose document is locked is dropped from the cache
		// first.
		clearCacheIfLocked(page, modelView.getWebSession());
		return insertPageIntoView(page, modelView, pageInfo);
	}

	/**
	 * Create a new view, whose content is an alias
	 * 
	 * @param modelView the model view to use as a template
	 * @param pageInfo the page info to use
	 * @return the differently configured View
	 */
	private WikiModelView createRedirectView(WikiModelView modelView, WikiPageInfo pageInfo) {
		modelView.setVmContent(ALIAS_VM_TPL);
		modelView.addObject("redirectedpage", pageInfo.getRedirectFrom());
		modelView.setPageTitle(new WikiMessage("page.title.topic", pageInfo.getTopic()));
		modelView.addObject("pageTitle", pageInfo.getTopic());
		// The topic name is overwritten so that the link built next points at the page that was
		// redirected from, not at the current topic.
		pageInfo.setTopicName(pageInfo.getRedirectFrom());
		modelView.addObject("redirectedpagelink", ServletUtil.getWikiLink(pageInfo, modelView.getWebSession(), modelView.getTabSession()));
		return modelView;
	}
	
	/**
	 * Insert a fields of a wiki page into a model view.
	 * The page is mandatory.
	 * 
	 * @param page a page to derive the values
	 * @param modelView the view permit establishing
	 * @param pageInfo to insert
	 * @return the filled model view
	 * @throws Exception thrown if the page or the insert into view fails
	 */
	private WikiModelView insertPageIntoView(WikiPage page, WikiModelView modelView, WikiPageInfo pageInfo) throws Exception {
		// The stored page text is replaced by the text with descriptors and search blocks
		// resolved; the later "#REDIRECT" check and the wiki render both read this replaced text.
		String pageText = SearchServlet.renderDmsSearch(modelView, EngineWikiModel.replaceDescriptors(modelView.getWebSession(), page), page, pageInfo.isInTab());
		page.setText(pageText);
		
		// check for wiki template
		String wikiTemplate = (String) page.getAttribute("WikiTemplate");
		if (wikiTemplate != null && !"".equals(wikiTemplate)) {
			// Only the first "main" in the template path is swapped for the page's template name,
			// and the new path is loaded right away.
			modelView.setVmTemplate(modelView.getVmTemplate().replaceFirst("main", wikiTemplate));
			Environment.getTemplate().loadTemplate(modelView.getVmTemplate());
		}
		
		
		
		ClientProfile profile = modelView.getWebSession().getWikiObjects().getWikiSession().getClient();
		String htmlEnabled = modelView.getWebSession().getEvitaWebSession().getGlobalProperties().getGlobalProperty("htmlPagesEnabled");
		// The feature is on for any value except null, empty, "0" or "false"; HTML pages then skip
		// the wiki renderer and keep the text from the step above.
		if (htmlEnabled!=null && !"".equals(htmlEnabled) && !"0".equals(htmlEnabled) && !"false".equals(htmlEnabled) && page.isHtmlContent()) {
			
			modelView.setVmContent(HTML_VM_TPL);
			modelView.addObject("hidePageTitle", true);
			
			modelView.addObject("doxisServer", modelView.getWebSession().getDoxisServer());
			modelView.addObject("queryClasses", modelView.getWebSession().getDMSSession().getDocumentServer().getQueryClasses(modelView.getWebSession().getDMSSession().getSession()));
			IArchiveClass[] archiveClasses = profile.getValidArchiveClasses(modelView.getWebSession());
			modelView.addObject("archiveClasses", archiveClasses);
			
			String wfEnabled = modelView.getWebSession().getEvitaWebSession().getGlobalProperties().getGlobalProperty("wikiWorkflowEnabled");
			if (wfEnabled!=null && !"".equals(wfEnabled) && !"0".equals(wfEnabled) && !"false".equals(wfEnabled)) {
				Map<String, Boolean> classPublishRight = new HashMap<String, Boolean>();
				for (IArchiveClass ac : archiveClasses) {
					// Right 64 is asked for each valid archive class; the result is stored per
					// class ID so only the page's own class is used below.
					classPublishRight.put(ac.getID(), 
					modelView.getWebSession().getDMSSession().getDocumentServer().getSecurityManager().hasRight(
							modelView.getWebSession().getDMSSession().getSession(), 
							ac, 
							64L));
				}
				// Null when the page's archive class is not among the valid classes of the client
				// profile.
				modelView.addObject("publishRight", classPublishRight.get(page.getArchiveClassId()));
				modelView.addObject("isNewest", page.isNewestVersion());
				modelView.addObject("pageUrl", ServletUtil.getWikiLink(page.getTopic(), null, modelView.getWebSession().getSubSessionName(), modelView.getWebSession().getContextPath(), modelView.getTabSession()));
			}
		} else {
			// Wiki markup pages are rendered to HTML here; only this branch changes pageText after
			// the descriptor step.
			pageText = Environment.getEngine().render(page.getText(), page.getTopic(), page.getNamespace(), modelView.getTabSession(), modelView.getWebSession());
		}
		

		
		// Shown for pages without a stored version ("NONE"); every other page shows its localized
		// release state.
		String stateLabel = "neu";
		if (!"NONE".equals(page.getVersion())) {
			stateLabel = LocalizationHelper.getLocalizedReleaseStateString(modelView.getWebSession(), page.getReleaseStatus());
		}
		modelView.addObject("releaseStatus", stateLabel);
		
		String multiLanguage = modelView.getWebSession().getEvitaWebSession().getGlobalProperties().getGlobalProperty("multiLanguagaEnabled");
		// The property name is read exactly as spelled; renaming it here would switch the feature
		// off for existing settings.
		if (multiLanguage!=null && !"".equals(multiLanguage) && !"0".equals(multiLanguage) && !"false".equals(multiLanguage) && page.getDocument() != null) {
			IDocument[] docs = modelView.getWebSession().getDMSSession().getDocumentServer().getReferencedDocuments(modelView.getWebSession().getDMSSession().getSession(), page.getDocument(), false, false);
			Map<String, String> languagesByTitle = new HashMap<String, String>();
			for (IDocument refDoc : docs) {
				IValueDescriptor titleDesc = refDoc.getDescriptor(profile.getTitelDescriptor());
				IValueDescriptor languageDesc = refDoc.getDescriptor(profile.getLanguageDescriptor(modelView.getWebSession()));
				// Referenced documents lacking a title or language field are skipped, and only the
				// first value of each is used.
				if (titleDesc == null || languageDesc == null) continue;
				String[] titles = titleDesc.getStringValues();
				String[] languages = languageDesc.getStringValues();
				if (titles.length > 0 && languages.length > 0) {
					// Keyed by title, so two referenced documents with the same title keep only
					// the language of the last one.
					languagesByTitle.put(titles[0],  languages[0]);
				}
			}
			if (!languagesByTitle.isEmpty()) {
				// Set only when at least one referenced document had both values, so the view sees
				// no entry rather than an empty set.
				modelView.addObject("Languages", languagesByTitle.entrySet());
			}
		}
		
		// Highlighting runs on the rendered text so search terms inside tags are left alone.
		pageText = highlightPage(modelView.getWebSession(), page, pageText);
		// A "#REDIRECT" inside the page text is resolved only after rendering, and not when
		// redirects are turned off with "no".
		if (page.getText()!=null && page.getText().contains("#REDIRECT") && !"no".equals(pageInfo.getRedirect())) {
			EngineWikiModel wikiModel = new EngineWikiModel(pageInfo.getTopic(), modelView.getWebSession(), modelView.getTabSession());
			wikiModel.render(page.getText());
			if (wikiModel.getRedirectLink()!=null) {
				page.setTopic(wikiModel.getRedirectLink());
				return handleRedirect(modelView, page, pageInfo);
			}
		}
		modelView.addObject("docid", page.getDocumentId());
		modelView.addObject("hasCategory", !page.getCategories().isEmpty());
		if (!page.getCategories().isEmpty()) {
			modelView.addObject("categories", page.getCategories());
			modelView.addObject("category", (new WikiMessage("wiki.category").getMessage(modelView.getWebSession())));
		}
		modelView.addObject("hasAlias", !page.getAlias().isEmpty());
		if (!page.getAlias().isEmpty()) {
			modelView.addObject("aliases", page.getAlias());
			modelView.addObject("alias", "Alias");
		}

		modelView.setPageTitle(new WikiMessage("page.title.topic", pageInfo.getTopic()));
		// The title argument true is passed only here; the page title message above uses the plain
		// topic.
		modelView.addObject("pageTitle", pageInfo.getTopic(true));

		modelView.addObject("disambiguation", page.isDisambiguation());
		if (page.isDisambiguation() && pageInfo.getRedirectFrom() != null) {
			// The name is HTML escaped because it is written both into the link target and the
			// visible link text.
			String redirectFrom = StringEscapeUtils.escapeHtml4(pageInfo.getRedirectFrom());
			modelView.addObject("disambiguationText", new WikiMessage(
					"wiki.view.disambiguation", "<a href=\"" + modelView.getWebSession().getContextPath() + "/wiki/"
							+ redirectFrom + "?subsession=" + StringEscapeUtils.escapeHtml4(modelView.getWebSession().getSubSessionName()) + "&tabsession=" + StringEscapeUtils.escapeHtml4(modelView.getTabSession()) + "&disambiguation=true&disambiguationPage=true" + "\" title=\""
							+ redirectFrom + "\">" + redirectFrom + "</a>").getMessage(
									modelView.getWebSession()));
		} else if(page.isDisambiguation()) {
			String topicName = StringEscapeUtils.escapeHtml4(pageInfo.getTopic());
			modelView.addObject("disambiguationText", new WikiMessage(
					"wiki.view.disambiguation", "<a href=\"" + modelView.getWebSession().getContextPath() + "/wiki/"
							+ topicName + "?subsession=" + StringEscapeUtils.escapeHtml4(modelView.getWebSession().getSubSessionName()) + "&tabsession=" + StringEscapeUtils.escapeHtml4(modelView.getTabSession()) + "&disambiguation=true&disambiguationPage=true" + "\" title=\""
							+ topicName + "\">" + topicName + "</a>").getMessage(
									modelView.getWebSession()));
		}
		// The method names are replaced first, then angle brackets that do not form HTML tags are
		// escaped.
		modelView.addObject("pageContent", ServletUtil.escapeBracketsOfNonHtmlTags(ServletUtil.replaceJsMethodNames(pageText)));
		return modelView;
	}

	/**
	 * If requested, highlight relevant search terms in the page
	 * 
	 * @param webSession the session to use
	 * @param page the page to highlight
	 * @param pageText the text of the page
	 * @return the highlighted text
	 * @throws Exception if obtaining the highlight terms fails
	 */
	private String highlightPage(final WebSession webSession, final WikiPage page, String pageText) throws Exception {
		// Present only when the page was opened from a search; otherwise the text is returned
		// unchanged.
		final Object highlighting = page.getAttribute("highlighting");
		if (highlighting != null) {
			final List<String> searchTerms = DoxisUtilities.getHighlightWords(webSession, page.getDocument(), (String) highlighting);
			pageText = highlightRenderedText(pageText, searchTerms);
		}
		return pageText;
	}
	
	/**
	 * Highlight relevant search terms only in rendered text
	 * 
	 * @param renderedTextToHighlight the text already rendered to html
	 * @param searchTermsToHighlight search terms to highlight
	 * @return the original text with highlighted terms
	 */
	private String highlightRenderedText(final String renderedTextToHighlight, final List<String> searchTermsToHighlight) {
		String highlightedText = renderedTextToHighlight;
		
		if (searchTermsToHighlight == null) {
			return highlightedText;
		}

		ArrayList<String> linkReplace = new ArrayList<String>();
		for (final String term : searchTermsToHighlight) {
			// remove all non-alphanumeric characters, except space
			String curTerm = term.replaceAll("[^a-zA-Z0-9 ]", "");

			if(curTerm.contains(" ")) {
				// each part of a composite search term is highlighted separately
				String[] splittedTerm = curTerm.replaceAll("\\*", "").split(" ");
				for (String partialTerm : splittedTerm) {
					// an empty part (from a leading or doubled space) would match everywhere, so it is skipped
					if (partialTerm.equals("")) continue;
					// tags containing the term are replaced by placeholders, so only visible text is highlighted
					// (?<!<span class='highlighted'>) placed in front of search word and (?!</span>) in the back -> this is a negative look behind so the single word is not placed in front of another span
					linkReplace.clear();
					// Tags that contain the term are swapped for numbered "[[tag_n]]" markers so
					// no span is put inside an attribute or tag name.
					Pattern pattern = Pattern.compile("(?i)<[^>]*?("+partialTerm+")[^>]*>");
					Matcher matcher = pattern.matcher(highlightedText);
					int start = 0, number = 0;
					while(matcher.find(start)) {
						linkReplace.add(matcher.group(0));
						String matchedRegexToReplace =Pattern.quote(matcher.group(0));
						// replaceFirst hits the first equal text, so identical tags are replaced
						// in the order they were found.
						highlightedText = highlightedText.replaceFirst(matchedRegexToReplace, "[[tag_" + number + "]]");
						start = matcher.end();
						number++;
					}
					// The lookarounds stop a term that is already wrapped in a span from being
					// wrapped again by a later term, and from being wrapped inside a "[[tag_n]]" marker.
					highlightedText = highlightedText.replaceAll("(?i)(?<!<span class='highlighted'>)("+partialTerm+")(?!</span>)(?!\\w*\\]\\])", "<span class='highlighted'>$1</span>");
					number = 0;
					for (String regex : linkReplace) {
						// Markers are filled back in the same order they were numbered, restoring
						// each original tag.
						highlightedText = highlightedText.replaceFirst("\\[\\[tag_"+number+"\\]\\]", Matcher.quoteReplacement(regex));
						number++;
					}
				}
			} else {
				// A term that is empty after stripping is skipped, since an empty pattern would
				// match everywhere.
				if (!curTerm.equals("")) {
					// tags containing the term are replaced by placeholders, so only visible text is highlighted
					// (?<!<span class='highlighted'>) placed in front of search word and (?!</span>) in the back -> this is a negative look behind so the single word is not placed in front of another span
					linkReplace.clear();
					Pattern pattern = Pattern.compile("(?i)<[^>]*?("+curTerm+")[^>]*>");
					Matcher matcher = pattern.matcher(highlightedText);
					int start = 0, number = 0;
					while(matcher.find(start)) {
						linkReplace.add(matcher.group(0));
						String matchedRegexToReplace =Pattern.quote(matcher.group(0));
						highlightedText = highlightedText.replaceFirst(matchedRegexToReplace, "[[tag_" + number + "]]");
						start = matcher.end();
						number++;
					}
					// the last lookahead keeps the term out of the "[[tag_n]]" markers
					highlightedText = highlightedText.replaceAll("(?i)(?<!<span class='highlighted'>)("+curTerm+")(?!</span>)(?!\\w*\\]\\])", "<span class='highlighted'>$1</span>");
					number = 0;
					for (String regex : linkReplace) {
						highlightedText = highlightedText.replaceFirst("\\[\\[tag_"+number+"\\]\\]", Matcher.quoteReplacement(regex));
						number++;
					}
				}
			}
		}
		return highlightedText;
	}

	/**
	 * Clear the cached page if its document is locked
	 * 
	 * @param page the page whose document is checked for a lock
	 * @param webSession a session to use
	 * @throws BlueLineException if the lock state can not be read
	 * @throws Exception if clearing the cache fails
	 */
	
	private void clearCacheIfLocked (WikiPage page, WebSession webSession) throws BlueLineException, Exception {

		final IDocument doc = page.getDocument();
		final ISession session = webSession.getDMSSession().getSession();

		// lock state 1 means the document is locked
		if (doc != null && 1 == ((Session) session).isLocked(doc).getLockState()) {
			webSession.getCache().clearWikiPage(page);
		}
	}
	

	/**
	 * Handle a redirect
	 * 
	 * @param modelView the view to use
	 * @param page the page to redirect from
	 * @param pageInfo to redirect to
	 * @return the modified view containing the data from the final redirect
	 * @throws Exception if anything goes wrong
	 */
	private WikiModelView handleRedirect(final WikiModelView modelView, final WikiPage page, final WikiPageInfo pageInfo) throws Exception {
		String tab = "0";
		// The tab flag is passed on as "1" or "0" so the target page keeps the same display mode.
		if (pageInfo.isInTab() == true) {
			tab = "1";
		}
		String disambiguationPage = "";
		if (page.isDisambiguation()) {
			disambiguationPage = "true";
		}
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("redirectedfromtopic", pageInfo.getTopicName());
		parameters.put("intab", tab);
		parameters.put("disambiguation", disambiguationPage);
		
		String redirectedFromDocId = "";
		if (page.getDocumentId() != null) {
			redirectedFromDocId = page.getDocumentId();
		}
		parameters.put("redirectedfromdocid", redirectedFromDocId);
		String topic = page.getTopic();
		// A leading colon on category links is dropped; other category, template and image pages
		// get their namespace put in front.
		if (topic.startsWith(":Category") || topic.startsWith(":Kategorie")) {
			topic = topic.substring(1);
		} else if (page.getNamespace().equals("CATEGORY")
				|| page.getNamespace().equals("TEMPLATE")
				|| page.getNamespace().equals("IMAGE")) {
			topic = page.getNamespace() + ":" + topic;
		}
		String baseLink = ServletUtil.getWikiLink(EvitaWebHelper.encode(topic), parameters, modelView.getWebSession().getSubSessionName(), modelView.getWebSession().getContextPath(), modelView.getTabSession());
		modelView.setRedirect(baseLink);
		// Clearing the flag keeps the redirect from being followed again for the same page object.
		page.setRedirect(false);
		return modelView;
	}
}

/*
 * Renders a side-by-side comparison of two page versions named by the page_1 and page_2 request
 * parameters. handleRequest sets the labels and difference.vm. buildDifferenceList then loads each
 * page from the session history or the document server, and picks either a line-based diff,
 * producing DiffModel rows, or a character diff in HTML stored as diffHtml1 and diffHtml2. A null
 * list, caused by a missing parameter or document, turns the view into a redirect to
 * Special:History for the topic.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentServer;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.DiffModel;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.util.EncodingUtil;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.cubewiki.wiki.util.StringDiffUtil;
import com.sytavia.cubewiki.wiki.util.diff_match_patch;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.incava.util.diff.Difference;

public class DifferenceServlet extends CubeWikiServlet {

	private static final String TEMPLATE = "difference.vm";

	private static final String PARAM_PAGE_1 = "page_1";
	private static final String PARAM_PAGE_2 = "page_2";

	/** Defines if a tabmenu will be builded 
	 */
	public static final String MAKE_TAB_MENU = "maketabmenu";

	@Override
	protected WikiModelView handleRequest(HttpServletRequest request, HttpServletResponse response, WikiModelView refModelView, WikiPageInfo wikiPageInfo) throws Exception {
		buildDifferenceContext(refModelView, wikiPageInfo, request);
		return refModelView;
	}

	/**
	 * The redirect is set only when the list is null; the base class then skips layout.
	 * "versionDiffList" is added even when null.
	 */
	private void buildDifferenceContext(WikiModelView refMAV, WikiPageInfo wikiPageInfo, HttpServletRequest request) throws Exception {
		refMAV.addObject("pageTitle", wikiPageInfo.getTopic());
		refMAV.addObject("versionTitle", new WikiMessage("version.title"));
		refMAV.addObject("versionMetaAuthor", new WikiMessage("version.meta.author"));
		refMAV.addObject("versionMetaDate", new WikiMessage("version.meta.date"));
		refMAV.addObject("versionMetaVersion", new WikiMessage("version.meta.version"));

		refMAV.setVmContent(TEMPLATE);
		List<DiffModel> lstDiffModel = buildDifferenceList(request, refMAV);
		
		if (lstDiffModel == null) {
			WebSession webSession = refMAV.getWebSession();
			refMAV.setRedirect(ServletUtil.getWikiLink("Special:History?topic=" + wikiPageInfo.getTopicName(), null, webSession.getSubSessionName(), webSession.getContextPath(), ""));
		}

		refMAV.addObject("versionDiffList", lstDiffModel);
	}

	/**
	 * Unlike the base version, the user menu is built unconditionally, with no content, tab or
	 * keychange checks.
	 */
	@Override
	protected void buildLayout(HttpServletRequest request, WikiModelView refMAV, WikiPageInfo wikiPageInfo) throws Exception {
		String maketabmenu = request.getParameter(DifferenceServlet.MAKE_TAB_MENU);
		refMAV.addObject("topic", wikiPageInfo.getTopicName());
		refMAV.setUsrMenu(this.buildUserMenu(refMAV.getWebSession(), refMAV.getTabSession()));
		if ("0".equals(maketabmenu)) {
			return;
		}
		// % TAB MENU %
		refMAV.setTabMenu(this.buildTabMenu(request, wikiPageInfo, refMAV));
	}

	/**
	 * Returns null when either parameter is empty or a document ID is unknown. Otherwise it
	 * returns the rows for the line view, or an empty list when the HTML diff is used.
	 */
	private List<DiffModel> buildDifferenceList(HttpServletRequest request, WikiModelView referenceModelView) throws Exception {
		List<DiffModel> lstDiffModel = new LinkedList<DiffModel>();
		String page_doc_id_1 = request.getParameter(PARAM_PAGE_1);
		String page_doc_id_2 = request.getParameter(PARAM_PAGE_2);

		if (StringUtils.isEmpty(page_doc_id_1)) {
			log.debug("page_1 is empty!");
			return null;
		}

		if (StringUtils.isEmpty(page_doc_id_2)) {
			log.debug("page_2 is empty!");
			return null;
		}

		WebSession webSession = referenceModelView.getWebSession();
		IDocumentServer ds = webSession.getDMSSession().getDocumentServer();
		WikiPage comparedPage_1 = null;
		WikiPage comparedPage_2 = null;
		String topic = "";

		// get first document oder from history
		comparedPage_1 = getPageFromHistory(page_doc_id_1, request.getSession());
		if( comparedPage_1 == null || comparedPage_1.getText() == null) {
			if (page_doc_id_1 != null) {
				IDocument doc = ds.getDocument4ID(page_doc_id_1, webSession.getDMSSession().getSession());
				if (doc==null){
					return null;
				}
				comparedPage_1 = Environment.getProvider().buildWikiPage(doc,webSession);
			}else{
				return null;
			}
		}
		referenceModelView.addObject("versionPage1", comparedPage_1);

		// get second document from history
		comparedPage_2 = getPageFromHistory(page_doc_id_2, request.getSession());
		if( comparedPage_2 == null || comparedPage_2.getText() == null) {
			if (page_doc_id_2 != null) {
				IDocument doc = ds.getDocument4ID(page_doc_id_2, webSession.getDMSSession().getSession());
				if (doc==null){
					return null;
				}
				comparedPage_2 = Environment.getProvider().buildWikiPage(doc,webSession);
			}else{
				return null;
			}
		}
		referenceModelView.addObject("versionPage2", comparedPage_2);


		//SET THE TOPIC
		if (comparedPage_1.getTopic() != null) {
			topic = comparedPage_1.getTopic();
		} else if (comparedPage_2.getTopic() != null) {
			topic = comparedPage_2.getTopic();
		}
		referenceModelView.getObjects().remove("pageTitle");
		referenceModelView.addObject("pageTitle", topic);

		String htmlPagesEnabled = webSession.getEvitaWebSession().getGlobalProperties().getGlobalProperty("htmlPagesEnabled");


		// The line diff is used when htmlPagesEnabled is null, empty, "0" or "false", or when
		// either page lacks HTML content.
		if (!((htmlPagesEnabled != null) && (!htmlPagesEnabled.isEmpty()) && (!"0".equals(htmlPagesEnabled)) && (!"false".equals(htmlPagesEnabled)))
				|| (!comparedPage_1.isHtmlContent()) || (!comparedPage_2.isHtmlContent()) ) {
			// line based comparison, used if html pages are disabled
			// or one of the pages has no html content
			String[] content_1 = StringDiffUtil.getStringArray(comparedPage_1.getText());
			String[] content_2 = StringDiffUtil.getStringArray(comparedPage_2.getText());

			// Each Difference holds zero-based deleted and added line ranges, with an end of -1
			// meaning that side has no lines. offset_1 and offset_2 track how many lines of each
			// text have already been emitted.
			List<Difference> list = StringDiffUtil.versionDiff(content_1, content_2);
			int offset_1 = 0;
			int offset_2 = 0;
			for (Difference diff : list) {
				int deletedStart = diff.getDeletedStart();
				int deletedEnd = diff.getDeletedEnd();
				int addedStart = diff.getAddedStart();
				int addedEnd = diff.getAddedEnd();

				// Emits unchanged lines up to the start of this difference. Row numbers are
				// offset+1, and -1 with empty text marks a side without a line.
				while ((deletedStart > offset_1 || addedStart > offset_2)) {
					if ((deletedStart > offset_1 && addedStart > offset_2)) {
						lstDiffModel.add(new DiffModel(offset_1 + 1, EncodingUtil
								.escapeHtmlFull(content_1[offset_1++]),
								offset_2 + 1, EncodingUtil.escapeHtmlFull(content_2[offset_2++])));
					} else if ((deletedStart > offset_1 && addedStart <= offset_2)) {
						lstDiffModel.add(new DiffModel(offset_1 + 1, EncodingUtil
								.escapeHtmlFull(content_1[offset_1++]), -1, ""));
					} else if ((addedStart > offset_2 && deletedStart <= offset_1)) {
						lstDiffModel.add(new DiffModel(-1, "", offset_2 + 1, EncodingUtil
								.escapeHtmlFull(content_2[offset_2++])));
					}

				}

				// Pure deletion: each removed line becomes a red row with an empty right side.
				if (deletedEnd >= deletedStart && addedEnd == -1) {
					for (int i = deletedStart; i <= deletedEnd; i++) {
						lstDiffModel.add(new DiffModel(offset_1 + 1, EncodingUtil
								.escapeHtmlFull(content_1[offset_1++]), "red_", -1, "", ""));
					}
				}

				// Pure addition: each new line becomes a green row with an empty left side.
				if (addedEnd >= addedStart && deletedEnd == -1) {
					for (int i = addedStart; i <= addedEnd; i++) {
						lstDiffModel.add(new DiffModel(-1, "", "", offset_2 + 1, EncodingUtil
								.escapeHtmlFull(content_2[offset_2++]), "green_"));
					}
				}

				// A change pairs removed and added lines while both remain, then emits the
				// leftovers on their own side. For example, [a,b,c] against [a,x,c] gives rows (1
				// a|1 a), (2 b red|2 x green), then (3 c|3 c) from the trailing loop.
				if (addedEnd >= addedStart && deletedEnd >= deletedStart) {
					while ((deletedEnd >= offset_1 || addedEnd >= offset_2)) {
						if ((deletedEnd >= offset_1 && addedEnd >= offset_2)) {
							lstDiffModel.add(new DiffModel(offset_1 + 1, EncodingUtil
									.escapeHtmlFull(content_1[offset_1++]), "red_", offset_2 + 1,
									EncodingUtil.escapeHtmlFull(content_2[offset_2++]), "green_"));
						} else if ((deletedEnd >= offset_1 && addedEnd <= offset_2)) {
							lstDiffModel.add(new DiffModel(offset_1 + 1, EncodingUtil
									.escapeHtmlFull(content_1[offset_1++]), "red_", -1, "", ""));
						} else if ((addedEnd >= offset_2 && deletedEnd <= offset_1)) {
							lstDiffModel.add(new DiffModel(-1, "", "", offset_2 + 1, EncodingUtil
									.escapeHtmlFull(content_2[offset_2++]), "green_"));
						}

					}

				}

			}

			// Emits the unchanged lines after the last difference, pairing them while both texts
			// have lines left.
			while ((content_1.length > offset_1 || content_2.length > offset_2)) {
				if ((content_1.length > offset_1 && content_2.length > offset_2)) {
					lstDiffModel.add(new DiffModel(offset_1 + 1, EncodingUtil
							.escapeHtmlFull(content_1[offset_1++]),
							offset_2 + 1, EncodingUtil.escapeHtmlFull(content_2[offset_2++])));
				} else if ((content_1.length > offset_1 && content_2.length <= offset_2)) {
					lstDiffModel.add(new DiffModel(offset_1 + 1, EncodingUtil
							.escapeHtmlFull(content_1[offset_1++]), -1, ""));
				} else if ((content_2.length > offset_2 && content_1.length <= offset_1)) {
					lstDiffModel.add(new DiffModel(-1, "", offset_2 + 1, EncodingUtil
							.escapeHtmlFull(content_2[offset_2++])));
				}
			}
		} else {
			// put the indicator for html Content into the refModelView to print it correctly
			referenceModelView.addObject("htmlPage", true);

			// use diff-match-patch library
			diff_match_patch diff = new diff_match_patch();
			LinkedList differences_1 = diff.diff_main(comparedPage_1.getText(), comparedPage_2.getText());
			diff.diff_cleanupEfficiency(differences_1);
			referenceModelView.addObject("diffHtml1", OWASPHelper.unescapeHtml(diff.diff_prettyHtml(differences_1)));
			LinkedList differences_2 = diff.diff_main(comparedPage_2.getText(), comparedPage_1.getText());
			diff.diff_cleanupEfficiency(differences_2);
			referenceModelView.addObject("diffHtml2", OWASPHelper.unescapeHtml(diff.diff_prettyHtml(differences_2)));
			return lstDiffModel;
		}

		return lstDiffModel;
	}

	/**
	 * Scans the values of the session attribute "session-history" and returns the first page whose
	 * document ID matches. Returns null when no history map exists or nothing matches.
	 */
	private WikiPage getPageFromHistory( String documentId, HttpSession session ) {
		Map<String,WikiPage> sessionHistory = (Map<String,WikiPage>)session.getAttribute("session-history");

		if( sessionHistory == null ) {
			return null;
		}

		for( WikiPage page : sessionHistory.values()) {
			if( page.getDocumentId().equals(documentId)) {
				return page;
			}
		}

		return null;
	}
}

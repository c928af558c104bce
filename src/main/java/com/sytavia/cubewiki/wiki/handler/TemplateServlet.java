/*
 * Renders a template document as a normal wiki view. The document is looked up with type
 * "TEMPLATE" and loaded as a WikiPage. Its text then goes through descriptor replacement, DMS
 * search rendering and the wiki engine, in that order. The rendered HTML has JS method names
 * replaced and is unescaped before being put into the model, along with category and alias data.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.render.engine.EngineWikiModel;
import com.sytavia.cubewiki.wiki.util.ServletUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles the template page. It loads the template
 * document given via a ?docid=... parameter or the topic, renders it
 * and displays it on the VM webpage.
 */
public class TemplateServlet extends CubeWikiServlet {

    /**
     * Unlike the static TEMPLATE constant in ImageServlet, this value is a per-instance field.
     */
    private final String TEMPLATE = "view.vm";

    @Override
    protected WikiModelView handleRequest(HttpServletRequest request, HttpServletResponse response, WikiModelView model, WikiPageInfo info) throws Exception {
        WikiPage page = getTemplateFromProvider(request.getParameter("docid"), info, model.getWebSession(), model.getTabSession());
        return insertPageIntoView(page, model, info);
    }

    private WikiModelView insertPageIntoView(WikiPage page, WikiModelView model, WikiPageInfo info) throws Exception {
        // Each step feeds the next: descriptor values are substituted first, then DMS searches are
        // rendered, and only then does the engine render the result.
        String replaceDescriptors = EngineWikiModel.replaceDescriptors(model.getWebSession(), page);
        String dmsSearch = SearchServlet.renderDmsSearch(model, replaceDescriptors, page, info.isInTab());
        String content = Environment.getEngine().render(dmsSearch, page.getTopic(), page.getNamespace(), model.getTabSession(), model.getWebSession());
        // hasCategory and hasAlias are always set so the template can test them. The lists and
        // their labels are added only when non-empty.
        model.addObject("hasCategory", !page.getCategories().isEmpty());
        if (!page.getCategories().isEmpty()) {
            model.addObject("categories", page.getCategories());
            model.addObject("category", new WikiMessage("wiki.category").getMessage(model.getWebSession()));
        }
        model.addObject("hasAlias", !page.getAlias().isEmpty());
        if (!page.getAlias().isEmpty()) {
            model.addObject("aliases", page.getAlias());
            // The alias label is the fixed text "Alias", while the category label comes from a
            // localized message.
            model.addObject("alias", "Alias");
        }
        // JS method names are replaced in the rendered content before it is HTML-unescaped.
        String pageContent = OWASPHelper.unescapeHtml(ServletUtil.replaceJsMethodNames(content));
        model.addObject("pageTitle", info.getTopicName());
        model.addObject("pageContent", pageContent);
        model.setVmContent(TEMPLATE);
        return model;
    }

    private WikiPage getTemplateFromProvider(String docid, WikiPageInfo info, WebSession session, String tabSession) throws Exception {
        // The search uses the topic with an empty custom namespace. The page itself is then loaded
        // with the page info's namespace.
        IDocument document = DoxisUtilities.getDocumentFromIdOrSearchTerm(session, tabSession, docid, info.getTopic(), "TEMPLATE", "");
        return Environment.getProvider().getPage(info.getTopic(), info.getNamespace(), document, session);
    }
}

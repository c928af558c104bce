/*
 * Answers a request for a category page. It sets the template, collects the pages and
 * subcategories of the category named by the request, and fills the model with titles, counts,
 * rendered tables and the category page's own rendered content. handleRequest first sets the
 * template through buildBaseContext and then fills everything else through buildCategoryContext.
 * buildCategoryContext loads the category's page, replaces descriptors, runs the DMS search
 * rendering and renders the text with the engine. buildTableList turns a list of names into HTML
 * through WikiTableList and CubeHtmlGenerator.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.model.WikiTableList;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.render.CubeHtmlGenerator;
import com.sytavia.cubewiki.wiki.render.engine.EngineWikiModel;
import com.sytavia.cubewiki.wiki.util.ServletUtil;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CategoryServlet extends CubeWikiServlet
{
  private final String TEMPLATE = "category.vm";

  @Override
  protected WikiModelView handleRequest(HttpServletRequest request, HttpServletResponse response, WikiModelView model, WikiPageInfo info) throws Exception
  {
    WebSession webSession = model.getWebSession();

    buildBaseContext(request, info, model);

    // The category name is taken from the request as custom namespace plus topic.
    // buildCategoryContext reads the same value again for the list title.
    String categoryName = ServletUtil.getCustomNamespaceAndTopic(request);

    List pages = Environment.getProvider().getAllPagesInCategory(categoryName, webSession);
    List subcategories = DoxisUtilities.getCategoriesForCategory(categoryName, webSession);

    // The pages go in as an array and the subcategories as a list, so the two tables pass through
    // different buildTableList overloads that end in the same list-based method.
    buildCategoryContext(request, categoryName, (String[])pages.toArray(new String[pages.size()]), subcategories, info, model, webSession);

    return model;
  }

  private void buildBaseContext(HttpServletRequest request, WikiPageInfo info, WikiModelView model)
  {
    model.setVmContent(TEMPLATE);
  }

  private void buildCategoryContext(HttpServletRequest request, String catTopic, String[] pages, List<String> subcategories, WikiPageInfo info, WikiModelView model, WebSession webSession)
    throws Exception
  {
    // The title is the localized "wiki.category" text, a colon, and the topic. For example,
    // localized text L and topic T give "L:T".
    model.addObject("pageTitle", webSession.getLocalization().getLocaleString("wiki.category") + ":" + info.getTopic(true));
    model.addObject("categoryListTitle", new WikiMessage("category.page.list", ServletUtil.getCustomNamespaceAndTopic(request)));
    model.addObject("categoryListInfo", new WikiMessage("category.page.info", String.valueOf(pages.length)));
    // A null type becomes "" in buildTableList, so page rows get an empty type while subcategory
    // rows get "CATEGORY".
    model.addObject("categoryTable", buildTableList(pages, null, webSession, model.getTabSession()));

    model.addObject("hasSubcategory", Boolean.valueOf(!subcategories.isEmpty()));
    model.addObject("subcategoryListTitle", new WikiMessage("subcategory.page.list"));
    // Exactly one subcategory uses the singular message with no count. Zero or more than one use
    // the plural message with the count, so three subcategories pass "3".
    if (subcategories.size() == 1)
      model.addObject("subcategoryListInfo", new WikiMessage("subcategory.page.info"));
    else {
      model.addObject("subcategoryListInfo", new WikiMessage("subcategories.page.info", String.valueOf(subcategories.size())));
    }
    model.addObject("subcategoryTable", buildTableList(subcategories, "CATEGORY", webSession, model.getTabSession()));

    String docid = request.getParameter("docid");
    // request.getParameter returns null when docid is absent. The topic and both namespaces are
    // passed along for the lookup as well.
    IDocument mainDoc = DoxisUtilities.getDocumentFromIdOrSearchTerm(webSession, model.getTabSession(), docid, info.getTopic(), info.getNamespace(), info.getCustomNamespace());

    // The category page is loaded under the "CATEGORY" namespace, using the document resolved
    // above.
    WikiPage page = Environment.getProvider().getPage(catTopic, "CATEGORY", mainDoc, webSession);

    model.addObject("docid", page.getDocumentId());

    // These are the categories this category page itself belongs to. They and their label are
    // added only when the list is non-empty, so the template has to check hasCategory first.
    boolean hasCategory = !page.getCategories().isEmpty();
    model.addObject("hasCategory", Boolean.valueOf(hasCategory));
    if (hasCategory)
    {
      model.addObject("categories", page.getCategories());
      model.addObject("category", new WikiMessage("wiki.category").getMessage(model.getWebSession()));
    }

    String tabSession = model.getTabSession();

    // Descriptors are replaced first and the DMS search is rendered next. The result is stored
    // back into the page before the engine call, because the engine renders page.getText().
    String categoryContent = EngineWikiModel.replaceDescriptors(webSession, page);
    categoryContent = SearchServlet.renderDmsSearch(model, categoryContent, page, info.isInTab());
    page.setText(categoryContent);
    String renderText = Environment.getEngine().render(page.getText(), page.getTopic(), page.getNamespace(), tabSession, webSession);

    model.addObject("pageContent", renderText);
  }

  private void buildCategoryListContext(List<String> categories, WikiModelView model, WebSession webSession)
    throws Exception
  {
    model.addObject("topic", new WikiMessage("category.special.title"));
    model.addObject("pageTitle", new WikiMessage("category.special.title"));
    model.addObject("pageContent", "");
    model.addObject("categoryListInfo", new WikiMessage("category.special.info"));
    model.addObject("categoryTable", buildTableList(categories, "CATEGORY", webSession, model.getTabSession()));
  }

  private String buildTableList(String[] sites, String type, WebSession session, String tabSession)
    throws Exception
  {
    return buildTableList(Arrays.asList(sites), type, session, tabSession);
  }

  private String buildTableList(List<String> sites, String type, WebSession session, String tabSession)
    throws Exception
  {
    WikiTableList table = new WikiTableList();
    table.setWebSession(session);
    // A null type is normalized to an empty string before setList. Page lists pass null here,
    // while subcategory lists pass "CATEGORY".
    if (type == null) {
      type = "";
    }

    table.setList(sites, type);

    StringBuffer buffer = new StringBuffer();
    CubeHtmlGenerator.render(table, buffer, session, tabSession);
    return buffer.toString();
  }
}

/*
 * Serves wiki search requests and renders the [[DMSSEARCH:...]] and [[DMSSUCHE:...]] placeholders
 * of wiki pages as result tables from the document server. A request either redirects straight to
 * a page (a shortcut search with hits, or the category descriptor) or builds a result page by
 * merging the servlets/dmssearch.vm Velocity template and rendering it with the wiki engine. Both
 * paths fill static fields (hit list, model view, search value, column maps and the dmsSearch
 * flag) that the static template-context helpers then read, so each entry point sets them before
 * any helper runs. handleRequest and renderDmsSearch both lock SearchServlet.class, so two calls
 * never write these fields at the same time.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDatabase;
import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocumentHitList;
import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IInformationObject;
import com.sytavia.blueline.IOrderByExpression;
import com.sytavia.blueline.IQueryParameter;
import com.sytavia.blueline.ISerClassFactory;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.blueline.metaDataComponents.IQueryClass;
import com.sytavia.blueline.metaDataComponents.IQueryDlg;
import com.sytavia.blueline.metaDataComponents.IQuickSearchDefinition;
import com.sytavia.blueline.metaDataComponents.IQuickSearchShortcutDefinition;
import com.sytavia.blueline.metaDataComponents.IResultControl;
import com.sytavia.blueline.metaDataComponents.IResultDlg;
import com.sytavia.blueline.security.ISecurityManager;
import com.sytavia.cube.client.navigationbar.search.SearchMaskObject;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.WikiUtil;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisConverter;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.render.engine.EngineWikiModel;
import com.sytavia.cubewiki.wiki.server.ClientProfile;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.EvitaWebException;
import com.sytavia.evITAWeb.framework.BluelineHelper;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;
import com.sytavia.evITAWeb.framework.rights.RightsHelper;

import info.bliki.wiki.filter.PlainTextConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Holds its working state in static fields. Every method that writes them is private and is
 * reached only from the two class-locked entry points.
 */
public class SearchServlet extends CubeWikiServlet
{
    /**
     * Hit list of the most recent query. The template context and the column builders read it;
     * renderDmsSearch resets it to null for each placeholder, so a placeholder whose query is not
     * run renders the no-results part.
     */
    private static IDocumentHitList searchResults;
    /**
     * Model being filled by the current call; it carries the isFulltext, fulltextSearchValue and
     * hotspots objects that buildDmsSearchTemplateContext copies into the template.
     */
    private static WikiModelView view;
    /**
     * Quick-search value of the request. renderDmsSearch sets it to null, which keeps the
     * create-page link out of placeholder output.
     */
    private static String searchValue;
    /**
     * True only while renderDmsSearch runs. It stops buildTemplateContentWithResults from
     * replacing the columns taken from the placeholder's result dialog with those of the global
     * quick search.
     */
    private static boolean dmsSearch = false;
    /**
     * Instance field, unlike the others; getSearchTitle reads it to choose between the title with
     * shortcut and the one without.
     */
    private String searchShortcut;

    /**
     * Result table columns keyed by position 0..n-1; a value is null when the descriptor lookup
     * for a global quick search control fails.
     */
    private static Map<Integer, IDescriptor> columns;
    /**
     * Column headings under the same keys as columns, each passed through getEncodedLabel.
     */
    private static Map<Integer, String> columnTitles;

    @Override
    protected WikiModelView handleRequest(
            HttpServletRequest request,
            HttpServletResponse response,
            WikiModelView wikiModel,
            WikiPageInfo pageInfo) throws Exception
    {
        // Locks the class object, the same monitor a static synchronized method uses, so a search
        // request and a placeholder rendering cannot interleave their writes to the shared static
        // fields.
        synchronized (SearchServlet.class)
        {
            return handleSearchRequest(request, wikiModel, pageInfo);
        }
    }

    /**
     * Picks one of five searches: a prepared SQL query from the "sql" request attribute, a search
     * on a descriptor that is not a wiki standard descriptor, a category redirect, a shortcut
     * search that redirects to its first hit, or a title/alias search when no shortcut is given.
     * Returns null only for an empty search value or an empty title/alias search.
     */
    private WikiModelView handleSearchRequest(
            HttpServletRequest request,
            WikiModelView wikiModel,
            WikiPageInfo pageInfo) throws Exception
    {
        view = wikiModel;
        // Cleared so that a result page built here takes its columns from the global quick search,
        // not from a previous placeholder.
        dmsSearch = false;
        searchValue = request.getParameter("quickSearchValue");
        searchShortcut = request.getParameter("quickSearchShortcut");

        // Only an empty value stops here; an absent parameter gives null, which passes on to the
        // branches below.
        if ("".equals(searchValue))
        {
            return null;
        }

        if (searchShortcut != null && !searchShortcut.isEmpty())
        {
            // When the request carries an "sql" attribute, that statement is run and the shortcut
            // and search value play no part in the query.
            if(request.getAttribute("sql") != null)
            {
                searchResults = DoxisUtilities.searchDocumentsBySQL((String)request.getAttribute("sql"), view.getWebSession());
                return buildDmsSearchView();
            }
            else {
                // Null when no quick search matches the shortcut or its first definition has no
                // descriptor ID; null then skips the two special cases below.
                IDescriptor descriptorFromSearchShortcut = getDescriptorFromSearchShortcut(searchShortcut);
                final ClientProfile client = view.getWebSession().getWikiObjects().getWikiSession().getClient();
                // Suchbegriff ist kein in CubeWiki definierter Deskriptor
                if (descriptorFromSearchShortcut != null && !WikiUtil.isStandardDescriptor(view.getWebSession(), descriptorFromSearchShortcut)) {
                    // Descriptors outside the wiki's standard set get a result list instead of a
                    // redirect, with hot spots when the descriptor is a full-text reference.
                    return doSearchWithoutStandardDescriptor(request, searchValue, searchShortcut, descriptorFromSearchShortcut);
                }
                // The category descriptor runs no query at all; the user is redirected to the
                // category page for the value.
                if (descriptorFromSearchShortcut != null && descriptorFromSearchShortcut.equals(client.getCategoryDescriptor())) {
                    doSearchForCategoryDescriptor(request, searchValue);
                    return view;
                }

                searchResults = DoxisUtilities.searchDocumentsByShortcut(searchShortcut, searchValue, view.getWebSession(), view.getTabSession(), request);

                // Any hit leads to a redirect: the first value of the title descriptor of the
                // first hit becomes the target topic, whatever the number of hits.
                if (searchResults != null && searchResults.getInformationObjects().length != 0) {

                    Map<String, String> variables = new HashMap<String, String>();

                    String title = "";

                    if (searchResults.getInformationObjects().length >= 1) {
                        IDescriptor descTitel = client.getTitelDescriptor();
                        title = searchResults.getInformationObjects()[0].getDescriptor(descTitel).getStringValues()[0];
                    }

                    // The in-tab flag is passed on as "1" or "0" so the target page opens in the
                    // same mode.
                    variables.put("intab", (pageInfo.isInTab()) ? "1" : "0");
                    variables.put("from", searchValue);
                    String topicName = ServletUtil.getTopicNameFromRequest(request);
                    // For an alias search the typed alias, not the current topic, is recorded as
                    // the page the redirect came from.
                    if (descriptorFromSearchShortcut != null && descriptorFromSearchShortcut.equals(client.getAliasDescriptor())) {
                        topicName = searchValue;
                    }

                    // handleRedirect sets the redirect on wikiModel, the same object as view; the
                    // topic and page title below are then set to the hit's title.
                    handleRedirect(wikiModel, title, topicName, variables);
                    pageInfo.setTopicName(title);

                    view.setPageTitle(new WikiMessage("page.title.topic", pageInfo.getTopic()));
                    view.addObject("pageTitle", pageInfo.getTopic());

                    return view;


                } else {
                    // No hits: the result page shows the no-results message and, since searchValue
                    // is not null here, the create-page link.
                    buildDmsSearchView();
                    return view;
                }
            }
        } else {
            // Without a shortcut the value is matched against the title and alias descriptors.
            return doPowersearch(searchValue);
        }
    }

    /**
     * Redirects to the category page named by the localized "wiki.category" word, a colon and the
     * value; if that word is "Category" and the value "Finance", the topic becomes
     * "Category:Finance".
     */
    private void doSearchForCategoryDescriptor(HttpServletRequest request, String searchValue) {
        final String title = new WikiMessage("wiki.category").getMessage(this.view.getWebSession())+":"+searchValue;
        String topic = title;

        Map<String, String> parameters = new HashMap<String, String>();
        // The in-tab flag is read from the request here, not from pageInfo as in the shortcut
        // branch.
        parameters.put("intab", (ServletUtil.getInTabFromRequest(request)) ? "1" : "0");
        topic = ServletUtil.getWikiLink(topic, parameters, view.getWebSession().getSubSessionName(), this.view.getWebSession().getContextPath(), this.view.getTabSession());
        view.setRedirect(topic);

        view.addObject("pageTitle", title);
    }

    /**
     * Looks up the quick search for the shortcut and takes the descriptor ID from the first entry
     * in the TreeMap's key order. Returns null when no quick search is found or that ID is null or
     * empty.
     */
    private IDescriptor getDescriptorFromSearchShortcut(String searchShortcut) throws EvitaWebException {
        final TreeMap<IQuickSearchDefinition, IQuickSearchShortcutDefinition> quickSearchFromShortcut = DoxisUtilities.getQuickSearchFromShortcut(searchShortcut, view.getWebSession());

        if (quickSearchFromShortcut != null) {
            final String descriptorID = quickSearchFromShortcut.firstEntry().getValue().getDescriptorID();
            if (descriptorID == null || descriptorID.equals("")) {
                return null;
            } else {
                return DoxisUtilities.getDescriptor(descriptorID, view.getWebSession());
            }
        } else {
            return null;
        }
    }

    /**
     * Runs the shortcut search and, for a full-text reference descriptor, stores per-hit hot spot
     * snippets on the view before building the result page.
     */
    private WikiModelView doSearchWithoutStandardDescriptor(HttpServletRequest request, String searchValue, String searchShortcut, IDescriptor searchedDesc) throws Exception, BlueLineException {
        searchResults = DoxisUtilities.searchDocumentsByShortcut(searchShortcut, searchValue, view.getWebSession(), view.getTabSession(), request);

        if(searchedDesc.isFulltextReferenz())
        {
            view.addObject("isFulltext", true);
            view.addObject("fulltextSearchValue", searchValue);
            Map<String, String> hotspotMap = new HashMap<String, String>();

            for(IInformationObject io : searchResults.getInformationObjects())
            {
                EngineWikiModel engine = new EngineWikiModel(this.getSearchTitle(), view.getWebSession(), view.getTabSession());
                // Braces and square brackets are removed before rendering so the snippet text is
                // not read as wiki link or template syntax.
                String hotspotText = searchResults.getHotSpot2(io).replaceAll("\\{|\\}|\\[|\\]", "");
                String rendered = engine.render(new PlainTextConverter(), hotspotText);
                // Escaping happens before highlighting, so highLightHotSpotKeys works on the
                // already escaped text.
                String escaped = OWASPHelper.escapeHtml(rendered);

                String[] highLights = BluelineHelper.getHighlightedWordsForResultList(searchResults, io);
                escaped = BluelineHelper.highLightHotSpotKeys(escaped,highLights);

                // Keyed by the document ID string; the template receives the map through the
                // "hotspots" object of the view.
                hotspotMap.put(io.getDocumentID().getID(), escaped);
            }

            view.addObject("hotspots", hotspotMap);
        }
        return buildDmsSearchView();
    }

    /**
     * Builds an SQL condition "title LIKE 'v' OR alias LIKE 'v'". No wildcards are added, so only
     * a value that itself holds LIKE wildcards matches more than one exact text. Returns null
     * instead of a result page when nothing is found.
     */
    private WikiModelView doPowersearch(String searchValue) throws Exception {
        final ClientProfile client = view.getWebSession().getWikiObjects().getWikiSession().getClient();
        // Escape single quotes so the value stays inside the SQL string literal
        final String escapedValue = searchValue == null ? null : searchValue.replace("'", "''");
        searchResults = DoxisUtilities.searchDocumentsBySQL(client.getTitelDescriptor().getQueryLiteral() + " LIKE '" + escapedValue +
                        "' OR " + client.getAliasDescriptor().getQueryLiteral() + " LIKE '" + escapedValue + "' ",
                view.getWebSession());
        if (searchResults != null && searchResults.getInformationObjects().length != 0) {
            return buildDmsSearchView();
        } else {
            return null;
        }
    }

    /**
     * Merges the result template, renders it with the wiki engine, takes back the escaping the
     * renderer applied inside link tags, and stores the page content and title on the view.
     */
    private WikiModelView buildDmsSearchView() throws Exception {
        VelocityContext context = buildDmsSearchTemplateContext();

        String parsedTemplate = Environment.getTemplate().mergeContext(context, "servlets/dmssearch.vm");
        String content = Environment.getEngine().render(parsedTemplate, "", "", view.getTabSession(), view.getWebSession());

        // Find the hyperlinks which are enclosed in <a> tags: their attributes, escaped twice, and the icon
        // that the renderer escaped as their text; a link text from the documents stays escaped
        Matcher m = Pattern.compile("(?<=<a)( href=\"(?:[^\"&<>]|&amp;|&#39;)*\">(?:&#60;img src=&#34;[^&<>\"]*&#34;&#62;&#60;/a&#62;)?)").matcher(content);
        // m keeps scanning the content as first rendered. Each replacement rewrites every
        // identical occurrence in content, so a link that appears several times is fixed at its
        // first match, and later matches of the same text find nothing left to replace.
        for( int start = 0; m.find(start); start = m.end() )
        {
            // Unescape the HTML inside the link
            String link = OWASPHelper.unescapeHtml(m.group());
            // Replace the escaped link content with the unescaped one
            content = content.replaceAll(Pattern.quote(m.group()),Matcher.quoteReplacement(link));
        }

        content = ServletUtil.replaceJsMethodNames(content);

        view.addObject("pageContent", content);
        view.addObject("pageTitle", this.getSearchTitle());

        return view;

    }

    /**
     * Copies the shared static state into a fresh template context; ServletUtil is put as a class
     * so the template can call its static methods.
     */
    private static VelocityContext buildDmsSearchTemplateContext() {
        VelocityContext context = new VelocityContext();
        context.put("searchResults", searchResults);
        context.put("isFulltextSearch", view.getObject("isFulltext"));
        context.put("fulltextSearchValue", view.getObject("fulltextSearchValue"));
        context.put("tabsession", view.getTabSession());
        context.put("ServletUtil", ServletUtil.class);

        // A hit list that is null or has no hits takes the no-results path, so the template never
        // gets column maps for an empty list.
        if (searchResults != null && searchResults.getInformationObjects().length != 0) {
            buildTemplateContentWithResults(context);
        } else {
            buildTemplateContextWithoutResults(context);
        }
        return context;
    }

    /**
     * The create-page offer depends on searchValue, so it appears for quick searches but never for
     * placeholders, where searchValue is null.
     */
    private static void buildTemplateContextWithoutResults(VelocityContext context) {
        context.put("noResults", view.getWebSession().getLocalization().getLocaleString("wiki.search.noResult"));
        if (searchValue != null) {
            addCreatePageToTemplate(context);
        }
    }

    /**
     * The new topic is passed as a map with the key "topic", alongside the context path and
     * sub-session name the template needs to build the link.
     */
    private static void addCreatePageToTemplate(VelocityContext context) {
        context.put("createPage", view.getWebSession().getLocalization().getLocaleString("wiki.search.createPage"));
        Map<String, String> searchTitle = new HashMap<String, String>();
        searchTitle.put("topic", searchValue);
        context.put("searchTitle", searchTitle);
        context.put("contextPath", view.getWebSession().getContextPath());
        context.put("subSession", view.getWebSession().getSubSessionName());
    }

    /**
     * Outside placeholder rendering, the columns are rebuilt from the global quick search on every
     * call. The template reads them under the key "colums".
     */
    private static void buildTemplateContentWithResults(VelocityContext context) {
        if (!dmsSearch) {
            createTableColumnsFromGlobalQuickSearch(view.getWebSession());
        }
        context.put("colums", columns);
        context.put("columnTitles", columnTitles);
        context.put("webSession", view.getWebSession());
        context.put("DoxisConverter", DoxisConverter.class);
        context.put("DoxisUtilities", DoxisUtilities.class);
        context.put("hotspots", view.getObject("hotspots"));
    }

    /**
     * Chooses the message with the shortcut when one was given, else the message with only the
     * search value.
     */
    private String getSearchTitle() {
        if (searchShortcut != null && !searchShortcut.isEmpty()) {
            return new WikiMessage("wiki.search.topic", searchValue, searchShortcut).getMessage(view.getWebSession());
        } else {
            return new WikiMessage("wiki.search.topic.noshortcut", searchValue).getMessage(view.getWebSession());
        }
    }

    /**
     * Adds redirectedfromtopic to the caller's variables map and sets the wiki link for topic as
     * the redirect. An empty name is replaced by the encoded topic, so for name "" and topic "My
     * Page", redirectedfromtopic becomes EvitaWebHelper.encode("My Page").
     */
    private void handleRedirect(WikiModelView view, String topic, String name, Map<String, String> variables) {
        if ("".equals(name)) {
            name = EvitaWebHelper.encode(topic);
        }

        variables.put("redirectedfromtopic", name);
        topic = ServletUtil.getWikiLink(topic, variables, view.getWebSession().getSubSessionName(), view.getWebSession().getContextPath(), view.getTabSession());
        view.setRedirect(topic);
    }

    /**
     * Replaces each search placeholder in content with a rendered result table and returns the new
     * content. The syntax is
     * [[DMSSEARCH:query|searchClass=...|dateFrom=...|dateTo=...|hitLimit=n|orderBy=descriptor,direction]].
     * Without a "|" part holding "=", no query is run and the placeholder renders as no results.
     */
    public static synchronized String renderDmsSearch(WikiModelView view, String content, WikiPage page, Boolean intab) throws Exception
    {
        SearchServlet.view = view;
        searchValue = null;
        dmsSearch = true;

      //Find the placeholders data which are enclosed with [[DMSSEARCH: or [[DMSSUCHE:
        Matcher m = Pattern.compile("(?<=\\[\\[((DMSSEARCH)|(DMSSUCHE)):)(.*?)(?=\\]\\])").matcher(content);
        for( int start = 0; m.find(start); start = m.end() )
        {
            // Cleared for each placeholder so results and columns of the previous one do not carry
            // over.
            searchResults = null;
            columns = new HashMap<Integer, IDescriptor>();
            columnTitles = new HashMap<Integer, String>();
            String searchString = m.group().trim();
            final String oldSearchString = searchString;
            final WebSession webSession = SearchServlet.view.getWebSession();
            if (searchString.contains("|"))
            {
                // The first part is the query. Every part, the query included, is split at "=",
                // and only the text between the first and second "=" is kept, so "a=b=c" stores
                // "b" under "a".
                String[] fixedStringArray = searchString.split("\\|");
                searchString = fixedStringArray[0];

                // Keys ignore case, so "searchclass=" works the same as "searchClass=".
                Map<String,String> variables = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
                for (String variable: fixedStringArray)
                {
                    String[] keyValue = variable.split("=");
                    if (keyValue.length <=1) continue;
                    variables.put(keyValue[0], keyValue[1]);
                }

                if(variables != null && variables.size()>0)
                {
                    IDocumentServer server = webSession.getDMSSession().getDocumentServer();
                    ISession session = webSession.getDMSSession().getSession();
                    ISerClassFactory factory = server.getClassFactory();

                    if (!variables.containsKey("searchClass"))
                    {
                        // Unlike the other error cases, replaceAll here replaces every placeholder
                        // whose text contains this query string.
                        log.debug("Unable to execute search. SQL-Statement: [" + oldSearchString + "]");
                        final String quotedString = Pattern.quote(searchString);
                        content = content.replaceAll("(\\[\\[((DMSSEARCH)|(DMSSUCHE)):)(.*?)"+quotedString+"(.*?)(\\]\\])", "<b style='color:red'>"+ new WikiMessage("wiki.nosearchclassdefined.error").getMessage(webSession)+"</b>");
                        continue;
                    }

                    String searchClassString = variables.get("searchClass");

                    IQueryClass queryClass = null;
                    // The name is first looked up as a cached search mask; only if that yields no
                    // query class is it looked up by query class name.
                    final SearchMaskObject searchMask = webSession.getCache().getMetadataCache().getSearchMasksCache().getSearchMask(searchClassString);
                    if(searchMask != null)
                    {
                        queryClass = server.getQueryClass(searchMask.getId(), session);
                    }

                    if (queryClass == null)
                    {
                        queryClass = server.getQueryClassByName(session, searchClassString);
                    }

                    if (queryClass == null)
                    {
                        final String quotedString = Pattern.quote(searchString);
                        content = content.replaceFirst("(\\[\\[((DMSSEARCH)|(DMSSUCHE)):)(.*?)"+quotedString+"(.*?)(\\]\\])", "<b style='color:red'>"+ new WikiMessage("wiki.searchclassnotfound.error").getMessage(webSession)+"</b>");
                        continue;
                    }
                    else
                    {
                        // The user needs the right to use the search mask; otherwise the
                        // placeholder shows an error instead of results.
                        if (!RightsHelper.canAccessSearchMask(webSession, queryClass.getID()))
                        {
                            final String quotedString = Pattern.quote(searchString);
                            content = content.replaceFirst("(\\[\\[((DMSSEARCH)|(DMSSUCHE)):)(.*?)"+quotedString+"(.*?)(\\]\\])", "<b style='color:red'>"+ new WikiMessage("ERR_NO_SEARCHCLASS_USE_RIGHT").getMessage(webSession)+"</b>");
                            continue;
                        }
                    }

                    // get query dialog
                    IQueryDlg queryDlg = BluelineHelper.getQueryDialog(queryClass);
                    // The query dialog provides the result columns, databases, date range and
                    // limits used below.
                    if (queryDlg == null)
                    {
                        final String quotedString = Pattern.quote(searchString);
                        content = content.replaceFirst("(\\[\\[((DMSSEARCH)|(DMSSUCHE)):)(.*?)"+quotedString+"(.*?)(\\]\\])", "<b style='color:red'>"+ new WikiMessage("wiki.resultdialognotfound.error").getMessage(webSession)+"</b>");
                        continue;
                    }
                    IResultDlg resultDlg = queryDlg.getResultDlg();

                    if (resultDlg != null)
                    {
                        IResultControl[] resultControls = resultDlg.getControls();

                        if (resultControls != null)
                        {
                            // Columns and titles follow the order of the result dialog's controls;
                            // when these are set, the hit-list columns are not built.
                            for (int index = 0; index < resultControls.length; index++)
                            {
                                IDescriptor desc = DoxisUtilities.getDescriptor(resultControls[index].getID(), webSession);

                                columns.put(index, desc);
                                columnTitles.put(index, getEncodedLabel(resultControls[index].getLabel(webSession.getDMSSession().getSession())));
                            }
                        }
                    }

                    // A database that cannot be read leaves null at its index in databaseNames,
                    // and the error is logged.
                    String[] databaseIDs = queryDlg.getDatabaseIDs();
                    String[] databaseNames = new String[databaseIDs.length];
                    for (int index = 0; index < databaseIDs.length; index++)
                    {
                        IDatabase database = null;
                        try
                        {
                            database = session.getDatabase(databaseIDs[index]);
                        }
                        catch (BlueLineException e)
                        {
                            log.error(e);
                        }

                        if (database != null)
                        {
                            databaseNames[index] = database.getDatabaseName();
                            log.debug(index + " : " + databaseIDs[index] + " : " + databaseNames[index]);
                        }
                    }

                    // Dates use the form yyyyMMdd. An empty value keeps the dialog's bound, "0"
                    // removes the bound, and a value that does not parse is logged and also keeps
                    // the dialog's bound.
                    final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    Date da_from = null;
                    if (!queryDlg.isStartRangeOpen())
                    {
                        da_from = queryDlg.getQueryFrom();
                    }
                    // Parse the date which is connected to dateFrom in the [[DMSSEARCH|...]]
                    String dateFrom = variables.get("dateFrom");
                    if(variables.containsKey("dateFrom"))
                    {
                        if (!"".equals(dateFrom))
                        {
                            if ("0".equals(dateFrom))
                            {
                                da_from = null;
                            }
                            else
                            {
                                try
                                {
                                    da_from = format.parse(dateFrom);
                                }
                                catch (Exception e)
                                {
                                    log.debug("Invalid start date[" + dateFrom + "]", e);
                                }
                            }
                        }
                    }

                    Date da_to = null;
                    if (!queryDlg.isEndRangeOpen())
                    {
                        da_to = queryDlg.getQueryTo();
                    }
                    // Parse the date which is connected to dateTo in the [[DMSSEARCH|...]]
                    String dateTo = variables.get("dateTo");
                    if(variables.containsKey("dateTo"))
                    {
                        if (!"".equals(dateTo))
                        {
                            if ("0".equals(dateTo))
                            {
                                da_to = null;
                            }
                            else
                            {
                                try
                                {
                                    da_to = format.parse(dateTo);
                                }
                                catch (Exception e)
                                {
                                    log.debug("Invalid end date[" + dateTo + "]", e);
                                }
                            }
                        }
                    }
                    // Query parameter over the named databases and the resulting date range.
                    IQueryParameter qParameter = factory.getQueryParameterInstance(databaseNames, da_from, da_to);

                    qParameter.setExpression(BluelineHelper.getExpressionInstance(webSession.getDoxisServer(), searchString));
                    qParameter.setTimeLimit((int)queryDlg.getTimeLimit());
                    qParameter.setHitLimitThreshold(queryDlg.getHitLimitThreshold());
                    qParameter.setMaxHits(queryDlg.getMaxHits());
                    // Both the hit limit and the maximum hit count start from the dialog's
                    // maxHits.
                    qParameter.setHitLimit(queryDlg.getMaxHits());



                    // No order is used unless an orderBy option sets one below.
                    qParameter.setOrderByExpression(null);

                    // Parse the maximum number of results which is connected to hitLimit in the [[DMSSEARCH|...]]
                    if(variables.containsKey("hitLimit"))
                    {
                        String limit = variables.get("hitLimit");
                        // -1 marks "no valid value": a negative or unparsable limit keeps the
                        // dialog's limits, while hitLimit=0 sets both to 0.
                        int hitlimit = -1;
                        try
                        {
                            hitlimit = Integer.parseInt(limit);
                        }
                        catch (Exception e)
                        {
                            log.debug("Invalid hit limit[" + limit + "]", e);
                        }

                        if(hitlimit>=0)
                        {
                            qParameter.setHitLimit(hitlimit);
                            qParameter.setMaxHits(hitlimit);
                        }
                    }

                    // Set show hot spot for search results if parameter from DMSSEARCH is HOTSPOTS
                    if(searchString.contains("HOTSPOTS"))
                    {
                        qParameter.setShowHotSpot(true);
                    }

                    String[] sortArray = null;
                    // Parse the logic to sort the results which is connected to orderBy in the [[DMSSEARCH|...]]
                    try
                    {
                        if(variables.containsKey("orderBy"))
                        {
                            // initialize OrdeyBy Expression
                            sortArray = variables.get("orderBy").split(",");
                            IDescriptor desc = null;
                            Boolean sortDesc = false;
                            if (sortArray != null)
                            {
                                String sDesc = sortArray[0];
                                desc = server.getDescriptorForName(session, sDesc);
                                if (desc == null)
                                {
                                    desc = server.getInternalDescriptor(session, sDesc);
                                }
                                if(sortArray.length>1)
                                {
                                    if("asc".equalsIgnoreCase(sortArray[1]))
                                    {
                                        sortDesc = true;
                                    }
                                }
                            }
                            IOrderByExpression orderBy = factory.getOrderByExpressionInstance();
                            orderBy.appendOrderBy(desc, sortDesc);
                            qParameter.setOrderByExpression(orderBy);
                        }
                    }
                    catch(Exception e)
                    {
                        // A failure while building the order, such as an unknown descriptor,
                        // replaces the placeholder with the search error message and skips the
                        // query.
                        log.debug("Unable to execute search. SQL-Statement: [" + oldSearchString + "]", e);
                        final String quotedString = Pattern.quote(searchString);
                        content = content.replaceFirst("(\\[\\[((DMSSEARCH)|(DMSSUCHE)):)(.*?)"+quotedString+"(.*?)(\\]\\])", "<b style='color:red'>"+ new WikiMessage("wiki.search.error").getMessage(webSession)+"</b>");
                        continue;
                    }
                    log.debug("SQL QUERY:" + BluelineHelper.getSednaQuery(null, qParameter));
                    try
                    {
                        // A failed query replaces the placeholder with the search error message,
                        // and the next placeholder is processed.
                        searchResults = server.query(qParameter, session);
                    }
                    catch(Exception e)
                    {
                        log.debug("Unable to execute search. SQL-Statement: [" + oldSearchString + "]", e);
                        final String quotedString = Pattern.quote(searchString);
                        content = content.replaceFirst("(\\[\\[((DMSSEARCH)|(DMSSUCHE)):)(.*?)"+quotedString+"(.*?)(\\]\\])", "<b style='color:red'>"+ new WikiMessage("wiki.search.error").getMessage(webSession)+"</b>");
                        continue;
                    }
                }
            }
            // When no result dialog gave columns, including when no query ran, the columns are
            // taken from the descriptors found in the hits.
            if(columns.isEmpty())
                createTableColumnsFromHitList();


            // Build a map with the HotSpots of al IInformationObjects from the search results
            if(searchString.contains("FULLTEXT"))
            {
                SearchServlet.view.addObject("isFulltext", true);
                Matcher ftMatcher = Pattern.compile("(?<=')(.*?)(?=')").matcher(searchString);

                String fulltextSearchValue = null;
                if (ftMatcher.find())
                {
                    fulltextSearchValue = ftMatcher.group(1);
                }
                SearchServlet.view.addObject("fulltextSearchValue", fulltextSearchValue);

                if (searchString.contains("HOTSPOTS") && searchResults != null)
                {
                    Map<String, String> hotspotMap = new HashMap<String, String>();
                    for(IInformationObject io : searchResults.getInformationObjects())
                    {
                        // For hits whose type descriptor's first value contains "html", the
                        // snippet is escaped and wrapped in nowiki; all other snippets lose their
                        // brackets and braces and are rendered to plain text.
                        IDescriptor htmlDesc = webSession.getWikiObjects().getWikiSession().getClient().getTypeDescriptor(webSession);
                        String rendered = "";
                        if(io.getDescriptor(htmlDesc) != null && io.getDescriptor(htmlDesc).getStringValues() != null && io.getDescriptor(htmlDesc).getStringValues()[0].contains("html"))
                        {
                            String hotspotText = searchResults.getHotSpot2(io);
                            rendered = " <nowiki>" + OWASPHelper.escapeHtml(hotspotText) + "</nowiki>";
                        }
                        else
                        {
                            EngineWikiModel engine = new EngineWikiModel(page.getTopic(), webSession, SearchServlet.view.getTabSession());
                            //hotspot Text ohne eckige klammern
                            String hotspotText = searchResults.getHotSpot2(io).replaceAll("\\{|\\}|\\[|\\]", "");
                            rendered = engine.render(new PlainTextConverter(), hotspotText);
                        }

                        String[] highLights = BluelineHelper.getHighlightedWordsForResultList(searchResults, io);
                        rendered = BluelineHelper.highLightHotSpotKeys(rendered,highLights);

                        // The map is keyed by document ID and then stored as "hotspots" on the
                        // shared view, where the template context picks it up.
                        hotspotMap.put(io.getDocumentID().getID(), rendered);
                    }

                    SearchServlet.view.addObject("hotspots", hotspotMap);
                }
            }

            // The context reads the results, columns and view objects set above for this
            // placeholder.
            VelocityContext context = buildDmsSearchTemplateContext();
            context.put("intab", intab);

            // getEncodedLabel is applied to the whole merged template, not only to its headings.
            String parsedTemplate = getEncodedLabel(Environment.getTemplate().mergeContext(context, "servlets/dmssearch.vm"));

            // For other pages the merged template is inserted into content without wiki rendering.
            if (page.isHtmlContent())
            {
                final EngineWikiModel wikiModel = new EngineWikiModel(page.getTopic(), webSession, SearchServlet.view.getTabSession());
                // The renderer escapes the template once more; only that second escaping is taken back (the links'
                // parameters and icons, the hot spot text of HTML documents and its marks), the documents' text stays escaped
                parsedTemplate = wikiModel.render(parsedTemplate).replace("&amp;", "&").replace("&#38;", "&")
                        .replaceAll("&#60;img src=&#34;([^&<>\"]*)&#34;&#62;&#60;/a&#62;", "<img src=\"$1\"></a>")
                        .replace("&#60;span class=&#34;hotspot&#34;&#62;", "<span class=\"hotspot\">").replace("&#60;/span&#62;", "</span>");
                parsedTemplate = ServletUtil.replaceJsMethodNames(parsedTemplate);
            }

            //to quote the * and # in SQL or the * when HotSpot is used
            final String quotedString = Pattern.quote(searchString);

            // quoteReplacement keeps "$" and "\" in the rendered HTML from being read as group
            // references.
            String replace = Matcher.quoteReplacement(parsedTemplate);
            // Every placeholder whose text contains this query string is replaced, so identical
            // placeholders are all filled at once.
            content = content.replaceAll("((\\[\\[(DMSSEARCH|DMSSUCHE):)(.*?)"+quotedString+"(.*?)(\\]\\]))", replace);
        }

        // Reset so that a later search request builds its columns from the global quick search
        // again.
        dmsSearch = false;
        return content;
    }

    /**
     * Builds the columns from the result dialog of the main quick search named in the global
     * settings, used only when the security manager grants right 4L on it. A server error is
     * logged and leaves the maps empty, so the hit-list fallback at the end fills them.
     */
    private static void createTableColumnsFromGlobalQuickSearch(WebSession webSession)
    {
        IResultDlg resultDialog = null;
        columns = new HashMap<Integer, IDescriptor>();
        columnTitles = new HashMap<Integer, String>();

        try
        {
            ISecurityManager sm = webSession.getDMSSession().getDocumentServer().getSecurityManager();
            IQuickSearchDefinition[] qDefs = webSession.getDMSSession().getDocumentServer().getMetaDataConnector(webSession.getDMSSession().getSession()).getQuickSearchDefinitions();
            String mainQuickSearchID = webSession.getDMSSession().getDocumentServer().getGlobalSettings(webSession.getDMSSession().getSession()).getMainQuickSearchDefinitionId();

            //Suche nach der QuickSearch Definition mit der ID aus den GlobalSettings
            for(IQuickSearchDefinition qs : qDefs)
            {
                if(qs.getID().equals(mainQuickSearchID)){
                    if(sm.hasRight(webSession.getDMSSession().getSession(),qs,4L))
                    {
                        resultDialog = qs.getResultDlg();
                        break;
                    }
                }
            }
        }
        catch (BlueLineException e)
        {
            log.error("Error:", e);
        }

        if (resultDialog != null)
        {
            IResultControl[] resultControls = resultDialog.getControls();

            if (resultControls != null)
            {
                for (int index = 0; index < resultControls.length; index++)
                {
                    IDescriptor desc = null;
                    try
                    {
                        desc = DoxisUtilities.getDescriptor(resultControls[index].getID(), webSession);
                    }
                    catch (Exception e)
                    {
                        log.error("Error:", e);
                    }

                    // A failed descriptor lookup still adds the column, with a null descriptor
                    // next to its title.
                    columns.put(index, desc);
                    columnTitles.put(index, getEncodedLabel(resultControls[index].getLabel(webSession.getDMSSession().getSession())));
                }
            }
        }

        if(columns.isEmpty())
            createTableColumnsFromHitList();
    }

    /**
     * Turns "*" into "&#42;" and "#" into "&#35;" unless a digit follows, so numeric entities stay
     * intact: "a*b #x &#38;" becomes "a&#42;b &#35;x &#38;".
     */
    private static String getEncodedLabel(String label)
    {
        return label.replaceAll("#(?![0-9])", "&#35;").replaceAll("\\*", "&#42;");
    }

    /**
     * Adds each distinct descriptor of the hits to the existing maps in order of first appearance.
     * For hit one with A and B and hit two with B and C, the result is 0:A, 1:B, 2:C. The counter
     * only moves on for new descriptors, so keys stay contiguous.
     */
    private static void createTableColumnsFromHitList()
    {
        //Build a map with the descriptors from the search results to put them into ColumnTitles for the table
        if(searchResults != null)
        {
            int i = 0;
            for(IInformationObject io : searchResults.getInformationObjects())
            {
                for(IValueDescriptor desc : io.getDescriptorList())
                {
                    if(!columns.containsValue(desc.getDescriptor()))
                    {
                        columns.put(i, desc.getDescriptor());
                        columnTitles.put(i++, getEncodedLabel(desc.getDescriptor().getDisplayString((view.getWebSession().getDMSSession().getSession()))));
                    }
                }
            }
        }
    }
}

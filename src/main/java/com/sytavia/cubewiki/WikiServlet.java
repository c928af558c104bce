/*
 * Front controller for wiki pages. init registers one CubeWikiServlet handler per key in a static
 * map. Each GET picks a handler from the special page, the sidebar setting or the topic's
 * namespace, runs it, and then either redirects or merges the returned model into a Velocity
 * template. POST first stores any multipart upload and then runs the GET path. Exceptions inside
 * either path end in handleExceptionFromServlet. The handler map and the custom namespace list are
 * static and filled in init, so all requests share them.
 */
package com.sytavia.cubewiki;

import com.sytavia.blueline.IUser;
import com.sytavia.cube.server.common.ExceptionHandler;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.client.objects.RPCException;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.handler.CubeWikiServlet;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.util.FileUploadUtil;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;
import com.sytavia.evITAWeb.framework.EvitaWebSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class WikiServlet extends HttpServlet {
    /**
     * Key of the topic handler, used whenever no other key matches.
     */
    private static final String DEFAULT_SERVLET = "topic";
    private static final Logger log = Logger.getLogger(WikiServlet.class
            .getName());
    private static final long serialVersionUID = 1L;
    private static ServletContext context;

    /**
     * Maps lower-case keys (special page names, namespace names and "sidebar") to handler
     * instances; a single instance per key serves all concurrent requests.
     */
    private static final ConcurrentHashMap<String, CubeWikiServlet> CUBESERVLET = new ConcurrentHashMap<>();

    /**
     * Namespaces that are routed to the topic handler instead of a handler of their own; replaced
     * in init by fillCustomNamespaceList.
     */
    public static List<String> customNamespaceList = new ArrayList<>();

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = config.getServletContext();

        Environment.runSetUp(context, EvitaWebSession.getEvitaWebSession(config));


        CUBESERVLET.put(DEFAULT_SERVLET,
                new com.sytavia.cubewiki.wiki.handler.TopicServlet());
        CUBESERVLET.put("edit", new com.sytavia.cubewiki.wiki.handler.EditServlet());
        CUBESERVLET.put("history",
                new com.sytavia.cubewiki.wiki.handler.HistoryServlet());
        CUBESERVLET.put("diff",
                new com.sytavia.cubewiki.wiki.handler.DifferenceServlet());
        CUBESERVLET.put("upload",
                new com.sytavia.cubewiki.wiki.handler.UploadServlet());
        CUBESERVLET.put("xml", new com.sytavia.cubewiki.wiki.handler.XMLServlet());
        CUBESERVLET
                .put("json", new com.sytavia.cubewiki.wiki.handler.JSONServlet());
        CUBESERVLET
                .put("search", new com.sytavia.cubewiki.wiki.handler.SearchServlet());
        CUBESERVLET
                .put("sidebar", new com.sytavia.cubewiki.wiki.handler.SidebarServlet());

		// Namespace keys are stored lower-cased with a fixed locale, so "DocumentID" becomes
		// "documentid", matching the lower-cased namespace looked up in getRequestHandler.
		CUBESERVLET.put("IMAGE".toLowerCase(Locale.GERMAN),
				new com.sytavia.cubewiki.wiki.handler.ImageServlet());
        CUBESERVLET.put("CATEGORY"
                        .toLowerCase(Locale.GERMAN),
                new com.sytavia.cubewiki.wiki.handler.CategoryServlet());
        CUBESERVLET.put("TEMPLATE"
                        .toLowerCase(Locale.GERMAN),
                new com.sytavia.cubewiki.wiki.handler.TemplateServlet());
        CUBESERVLET.put("FILE"
                        .toLowerCase(Locale.GERMAN),
                new com.sytavia.cubewiki.wiki.handler.FileServlet());
        CUBESERVLET.put("FORM"
                        .toLowerCase(Locale.GERMAN),
                new com.sytavia.cubewiki.wiki.handler.FormServlet());
        CUBESERVLET.put("FORMDATA"
                        .toLowerCase(Locale.GERMAN),
                new com.sytavia.cubewiki.wiki.handler.FormDataServlet());
		CUBESERVLET.put("DocumentID".toLowerCase(Locale.GERMAN),
				new com.sytavia.cubewiki.wiki.handler.DocumentIDServlet());

        fillCustomNamespaceList(config);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        setResponseToUTF8(request, response);
        response.setContentType("text/html");
        try {
            // An invalid session is turned into an RPCException so that it takes the same route as
            // any other failure, through the catch block into handleExceptionFromServlet.
            if (WebSession.isWebSessionInValid(request)) {
                throw new RPCException(1, "SESSION_TIME_OUT");
            } else {
                CubeWikiServlet requestHandler = getRequestHandler(request);

                WikiModelView modelView = requestHandler
                        .handleRequestInternal(request, response);
                if (modelView != null) {
                    // Things are done, time to display the result:
                    if (modelView.isRedirect()) {
                        log.debug("REDIRECT: " + modelView.getRedirectURL());
                        // A redirect returns before any template is rendered or printed.
                        response.sendRedirect(modelView.getRedirectURL());
                        return;
                    }
                    String pageContent = this.insertContextIntoTemplate(
                            request, modelView,
                            getUserFromWebSession(modelView));
                    response.getWriter().print(pageContent);
                } else {
                    // A null model means the handler produced nothing to render; quick search
                    // requests then get 204 No Content, and all other requests get an empty body.
                    if (request.getParameter("quickSearchValue") != null) {
                        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    }
                }
            }

        } catch (Exception ex) {
            // The catch block rebuilds the subsession name itself, with the same
            // empty-to-timestamp fallback used in doPost and getRequestHandler.
            String subSession = EvitaWebHelper.getValueWithoutNull(request
                    .getParameter("subsession"));
            if ("".equals(subSession)) {
                subSession = String.valueOf(System.currentTimeMillis());
            }
            WebSession webSession = WebSession.getWebSession(request, subSession);
            log.error("Exception in WikiServlet", ex);
            handleExceptionFromServlet(request, response, webSession, ex, "../");

        }
    }

    /**
     * Records the exception in the web session, works out where the user should land afterwards,
     * and passes both to ExceptionHandler together with a script snippet. A null response returns
     * without recording anything; a null session is looked up from the request.
     */
    public static void handleExceptionFromServlet(HttpServletRequest request, HttpServletResponse response, WebSession webSession,
                                                  Exception ex, String nextURL) throws IOException {
        if (response == null) {
            return;
        }

        if (webSession == null) {
            webSession = WebSession.getWebSession(request);
        }

        String errorId = webSession.addException(ex);

        String originURL = request.getRequestURL().toString();

        boolean adminMode = false;
        String wikiadminmode = request.getParameter("wikiadminmode");

        String closeConfUrlStr = "";

        if (request.getParameter("disablecloseconfirm") != null) {
            closeConfUrlStr = "disablecloseconfirm=" + OWASPHelper.escapeURL(request.getParameter("disablecloseconfirm"));
        }

        String targetURL;
        // Only wiki URLs get a showwiki return link, and the edit page gets one only in admin
        // mode; all other URLs return to nextURL unchanged. For example, nextURL "../", topic
        // "Main", subsession "s1" and no disablecloseconfirm, with nothing to escape, give
        // "../?action=showwiki&title=Main&subsession=s1&".
        if (originURL.contains("/wiki/")
                && (!originURL.contains("Special:Edit") || "1".equals(wikiadminmode))) {

            if ("1".equals(wikiadminmode)) {
                // weitere Parameter um Wiki korrekt anzuzeigen

                String home = OWASPHelper.escapeURL(request.getParameter("home"));
                String topbar = OWASPHelper.escapeURL(request
                        .getParameter("topbar"));
                String hidenavigation = OWASPHelper.escapeURL(request
                        .getParameter("hidenavigation"));
                String intab = OWASPHelper.escapeURL(request.getParameter("intab"));

                String adminParameter = "";

                // Each display parameter is appended only when its escaped value is not null.
                if (home != null) {
                    adminParameter += "&home=" + home;
                }
                if (topbar != null) {
                    adminParameter += "&topbar=" + topbar;
                }
                if (hidenavigation != null) {
                    adminParameter += "&hidenavigation=" + hidenavigation;
                }
                if (intab != null) {
                    adminParameter += "&intab=" + intab;
                }

                // In admin mode the edit page returns to itself and passes the edited topic as a
                // separate topic parameter.
                if (originURL.contains("Special:Edit")) {
                    String topic = OWASPHelper.escapeURL(ServletUtil.getTopicFromRequest(request));

                    targetURL = nextURL + "?action=showwiki&title=Special:Edit"
                            + adminParameter + "&topic=" + topic
                            + "&subsession="
                            + OWASPHelper.escapeURL(webSession.getSubSessionName()) + "&" + closeConfUrlStr;
                } else {
                    targetURL = nextURL + "?action=showwiki&title="
                            + OWASPHelper.escapeURL(ServletUtil.getTopicNameFromRequest(request))
                            + ""
                            + adminParameter
                            + "&subsession="
                            + OWASPHelper.escapeURL(webSession.getSubSessionName()) + "&" + closeConfUrlStr;
                }
                // adminMode suppresses the window-closing script below.
                adminMode = true;
            } else {
                targetURL = nextURL + "?action=showwiki&title="
                        + OWASPHelper.escapeURL(ServletUtil.getTopicNameFromRequest(request)) + "&subsession="
                        + OWASPHelper.escapeURL(webSession.getSubSessionName()) + "&" + closeConfUrlStr;
            }
        } else {
            targetURL = nextURL;
        }

        StringBuilder hideInIFrame = new StringBuilder();
        // Outside admin mode, the error page closes any window that another window opened; an edit
        // page also steps back in history.
        if (!adminMode) {
            hideInIFrame.append("if(window.opener){");
            hideInIFrame.append("  window.close();");
            hideInIFrame.append("}");

        }

        if (originURL.contains("Special:Edit") && !adminMode) {
            hideInIFrame.append("window.history.back();");
        }

        ExceptionHandler.handleExceptionFromServlet(request, response,
                webSession, errorId, ex, nextURL, targetURL,
                hideInIFrame.toString());
    }

    /**
     * Reads the comma-separated wiki.customNamespaces global property; a missing property yields
     * an empty array. Entries are split but neither trimmed nor upper-cased, while
     * getRequestHandler compares them with the upper-cased namespace, so "HR,QA" matches both
     * entries but "hr, QA" matches neither.
     */
    private void fillCustomNamespaceList(ServletConfig config) {

        EvitaWebSession evitaWebSession = EvitaWebSession
                .getEvitaWebSession(config);
        Environment.NS_CUSTOM_ARR = evitaWebSession.getGlobalProperties()
                .getGlobalProperty("wiki.customNamespaces") == null ? new String[]{}
                : evitaWebSession.getGlobalProperties()
                .getGlobalProperty("wiki.customNamespaces").split(",");

        // Arrays.asList wraps the same array, so the list is fixed-size and shares its entries
        // with Environment.NS_CUSTOM_ARR.
        customNamespaceList = Arrays.asList(Environment.NS_CUSTOM_ARR);

    }

    /**
     * The request encoding takes effect only if it is set before any parameter is read, which is
     * why doPost calls this before reading subsession.
     */
    private void setResponseToUTF8(HttpServletRequest request,
                                   HttpServletResponse response) throws UnsupportedEncodingException {
        response.setCharacterEncoding("UTF-8");
        request.setCharacterEncoding("UTF-8");
    }

    /**
     * Walks from the web session to the DMS session to the inner session; any null link yields a
     * null user instead of an exception.
     */
    private IUser getUserFromWebSession(WikiModelView modelView) {
        IUser user = null;
        if (modelView.getWebSession() != null) {
            if (modelView.getWebSession().getDMSSession() != null) {
                if (modelView.getWebSession().getDMSSession().getSession() != null) {
                    user = modelView.getWebSession().getDMSSession()
                            .getSession().getUser();
                }
            }
        }
        return user;
    }

    /**
     * Builds the Velocity context from the model, adds the request and session values the
     * templates use, and merges the result into the model's template.
     */
    private String insertContextIntoTemplate(HttpServletRequest request,
                                             WikiModelView modelView, IUser user) throws Exception {
        VelocityContext context = modelView.buildContext(
                modelView.getWebSession(), user);
        String redirectedFromDocid = request.getParameter("redirectedfromdocid");
        String redirectedFromTopic = request.getParameter("redirectedfromtopic");

        // The redirect markers are set only when a source topic is given; redirectedfromdocid may
        // still be null in that case.
        if (redirectedFromTopic != null && !"".equals(redirectedFromTopic)) {
            context.put("redirectedfromtopic", redirectedFromTopic);
            context.put("redirect", "1");
            context.put("redirectedfromdocid", redirectedFromDocid);
        }

        // The tab state sets the intab value and also decides, further down, whether quick search
        // shortcuts are loaded.
        Boolean isInTab = WebSession.getWebSession(request).getWikiObjects()
                .getWikiSession().isInTab(modelView.getTabSession());

        context.put("intab", isInTab);
        context.put("from", request.getParameter("from"));

        String docId = request.getParameter("docid");

        if (docId != null) {
            context.put("docid", docId);
        }

        context.put("contextPath", modelView.getWebSession().getContextPath());
        context.put("subSession", modelView.getWebSession().getSubSessionName());
        // A missing tab session is passed to the template as the string "null", not as a null
        // value.
        context.put("tabsession", modelView.getTabSession() == null ? "null"
                : modelView.getTabSession());

        context.put("userPreferences", modelView.getWebSession()
                .getUserPreferences());
        context.put("intl", modelView.getWebSession().getLocalization());
        context.put("ServletUtil", ServletUtil.class);

        // Shortcuts are fetched only outside tabs, only when the model has none yet and only when
        // its view content does not contain "edit"; an empty list leaves the key unset.
        if (!isInTab && modelView.getObject("quickSearchShortcuts") == null
                && modelView.getVmContent().indexOf("edit") == -1) {
            ArrayList<String> shortcuts = DoxisUtilities
                    .getQuickSearchShortcuts(modelView.getWebSession());

            if (!shortcuts.isEmpty()) {
                context.put("quickSearchShortcuts", shortcuts);
            }
        }

        return Environment.getTemplate().mergeContext(context,
                modelView.getVmTemplate());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {

        setResponseToUTF8(request, response);

        String subSession = EvitaWebHelper.getValueWithoutNull(request.getParameter("subsession"));
        if ("".equals(subSession)) {
            subSession = String.valueOf(System.currentTimeMillis());
        }

        try {

            // An invalid session skips the upload and goes straight to doGet, which reports the
            // timeout through its own error handling.
            if (WebSession.isWebSessionInValid(request, subSession, false)) {
                this.doGet(request, response);
            } else {
                //Upload user files
                if (ServletUtil.isMultipartRequest(request)) {
                    // Uploaded files are stored before the page is handled and rendered.
                    FileUploadUtil.upload(request, WebSession.getWebSession(request, subSession), null);
                }
                this.doGet(request, response);
            }
        } catch (Exception ex) {
            log.error("Exception in WikiServlet", ex);
            handleExceptionFromServlet(request, response, WebSession.getWebSession(request, subSession), ex, "../");
        } finally {

            // The writer is closed after the page, redirect or error output, so nothing more can
            // be written to this response.
            response.getWriter().close();
        }

    }

    /**
     * Chooses the handler in three steps, and the first match wins: a special page name, then the
     * embedded sidebar topic, then the namespace. Keys with no registered handler fall back to the
     * topic handler. For example, namespace "Category" gives the key "category" and its handler,
     * while "PAGE" or a custom namespace stays with "topic".
     */
    private CubeWikiServlet getRequestHandler(HttpServletRequest request)
            throws Exception {
        String origSubSession = request.getParameter("subsession");

        String subSession = EvitaWebHelper.getValueWithoutNull(origSubSession);
        if ("".equals(subSession)) {
            subSession = String.valueOf(System.currentTimeMillis());
        }

        String servletKey = DEFAULT_SERVLET;

        String special = ServletUtil.getSpecialFromRequest(request);
        if (special != null) {
            special = special.toLowerCase();
            // Special page names are lower-cased before lookup; an unknown one gets the topic
            // handler directly, without the namespace check.
            return CUBESERVLET.containsKey(special) ? CUBESERVLET.get(special)
                    : CUBESERVLET.get(DEFAULT_SERVLET);
        }

        String sidebarName = WebSession.getWebSession(request, subSession)
                .getEvitaWebSession().getGlobalProperties()
                .getGlobalProperty("wiki.sidebar");
        // The sidebar handler is used only when the topic equals the wiki.sidebar property and the
        // request asks for an embedded sidebar.
        if (ServletUtil.titleEquals(
                ServletUtil.getTopicNameFromRequest(request), sidebarName)
                && request.getParameter("embedSidebar") != null) {
            String sidebarParam = "sidebar";
            return CUBESERVLET.containsKey(sidebarParam) ? CUBESERVLET
                    .get(sidebarParam) : CUBESERVLET.get(DEFAULT_SERVLET);
        }

        String namespace = ServletUtil.getNamespaceFromRequest(request);

        if (!namespace.equalsIgnoreCase("PAGE")
                && !customNamespaceList.contains(namespace.toUpperCase())
                && special == null) {
            servletKey = namespace.toLowerCase();
        }

        return CUBESERVLET.containsKey(servletKey) ? CUBESERVLET
                .get(servletKey) : CUBESERVLET.get(DEFAULT_SERVLET);

    }
}

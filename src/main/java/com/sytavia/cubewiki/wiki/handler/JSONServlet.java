/*
 * Serves a JSON and plain-text API that lets several clients edit one HTML wiki page together and
 * read or write its descriptors. The third path segment chooses the action: page, descriptors or
 * pageTemplates. A shared cache holds the current HTML of each page being edited, together with a
 * count of connected clients. Each web session keeps its own shadow copy of the page. Clients post
 * text patches, which are applied to both their shadow and the shared copy. Other clients poll
 * getPage, which turns the difference between their shadow and the shared copy into a patch sent
 * as a server-sent event.
 */
package com.sytavia.cubewiki.wiki.handler;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.WikiCache;
import com.sytavia.cubewiki.wiki.WikiUtil;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.session.Session;
import com.sytavia.cubewiki.wiki.util.EncodingUtil;
import com.sytavia.cubewiki.wiki.util.diff_match_patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.Element;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONServlet extends CubeWikiServlet {

    /**
     * Name of the cache that counts how many clients currently hold each page title.
     */
    private static final String CONNECTIONS = "htmlPageConnections";
    static final String HTMLPAGECACHE = "htmlPageCache";
    private static final String PAGE = "page";
    /**
     * A single patch engine instance is shared by every request this servlet handles.
     */
    private static diff_match_patch diff = new diff_match_patch();

    @Override
    protected WikiModelView handleRequest(HttpServletRequest req, HttpServletResponse res, WikiModelView model, WikiPageInfo info) throws Exception {
        // The path info starts with "/", so index 0 is empty and index 2 names the resource. For
        // example "/x/page/Home" splits into "", "x", "page", "Home". A path with fewer segments
        // throws ArrayIndexOutOfBoundsException.
        String[] arguments = req.getPathInfo().split("/");
        String httpMethod = req.getMethod();

        if (PAGE.equals(arguments[2])) {
            if ("GET".equals(httpMethod)) {
                getPage(req, res, model, arguments);
            } else if ("POST".equals(httpMethod)) {
                postPage(req, res, model, arguments);
            }
        } else if ("descriptors".equals(arguments[2])) {
            String pageName = arguments[3];
            if ("POST".equals(httpMethod)) {
                postDescriptors(req, res, model, pageName);
            } else if ("GET".equals(httpMethod)) {
                getDescriptors(res, model, pageName);
            }
        } else if ("pageTemplates".equals(arguments[2])) {
            if ("GET".equals(httpMethod)) {
                getPageTemplates(req, res, model);
            }
        } else {
            printJSONDocument("Wrong Request", res);
        }

        return null;  // null = use no template, this code has printed the text for us
    }

    private void getPageTemplates(HttpServletRequest req, HttpServletResponse res, WikiModelView model) throws Exception {
        String vmTemplate = model.getVmTemplate();
        // Only the first segment of the current template path is kept, e.g.
        // "webcube/usermenuOnly.vm" gives "webcube". That segment picks the resources/vm subfolder
        // whose files are listed.
        String vm = vmTemplate.split("/")[0];
        List<String> files = new ArrayList<String>();
        String servletpath = req.getServletPath();
        String wikiRoot = Environment.getContext().getRealPath("/");
        if (wikiRoot != null) {
            // A missing trailing separator is added and backslashes are then turned into slashes,
            // e.g. "C:\wiki" becomes "C:\wiki/" and then "C:/wiki/".
            if (!wikiRoot.endsWith(File.separator)) {
                wikiRoot = wikiRoot + "/";
            }
            wikiRoot = wikiRoot.replace("\\", "/");
        } else {
            wikiRoot = "";
        }
        String path = wikiRoot + "cubewiki/resources/vm/" + vm;
        File dir = new File(path);
        File[] listFiles = dir.listFiles();
        // listFiles returns null for a missing or unreadable folder. Replacing it with an empty
        // array yields an empty JSON array instead of an exception.
        if (listFiles == null) {
            listFiles = new File[0];
        }
        for (File file : listFiles) {
            if (file.isFile()) {
                // Only the part before the first dot is kept, e.g. "view.vm" gives "view" and
                // "a.b.vm" gives "a". Subfolders are skipped.
                files.add(file.getName().split("\\.")[0]);
            }
        }
        JSONArray jarray = new JSONArray(files.toArray());
        printJSONDocument(jarray.toString(), res);

    }

    private void getDescriptors(HttpServletResponse res, WikiModelView model, String pageName) throws Exception {
        IDocument document = DoxisUtilities.searchDocument(pageName, "PAGE", "", model.getWebSession());
        WikiPage page = Environment.getProvider().getPage(pageName, "PAGE", document, model.getWebSession());
        Map attributes = page.getAttributes();
        // Every descriptor ID in the session's descriptor profile is added to the map returned by
        // page.getAttributes. An attribute of the same name is overwritten.
        String[] descriptorProfileIDs = model.getWebSession().getWikiObjects().getDescriptorProfile().getDescriptorIDs();
        for (int i = 0; i < descriptorProfileIDs.length; i++) {
            String descriptorId = descriptorProfileIDs[i];
            IDescriptor descriptor = model.getWebSession().getDoxisServer().getDocumentServer().getDescriptor(descriptorId, model.getWebSession().getDMSSession().getSession());
            String name = descriptor.getName();
            // Non-standard descriptors take their value from the page attributes. Standard ones
            // are read from the document and their values joined with commas, e.g. "a" and "b"
            // give "a,b". A missing value gives an empty string.
            if (!WikiUtil.isStandardDescriptor(model.getWebSession(), descriptor)) {
                attributes.put(name, page.getAttribute(name));
            } else {
                IValueDescriptor value = document.getDescriptor(descriptor);
                StringBuilder builder = new StringBuilder();
                if (value != null) {
                    boolean first = true;
                    for (String v : value.getStringValues()) {
                        if (!first) {
                            builder.append(",");
                        }
                        builder.append(v);
                        first = false;
                    }
                }
                attributes.put(name, builder.toString());
            }
        }
        JSONObject jpage = new JSONObject(attributes);
        printJSONDocument(jpage.toString(), res);
    }

    private void postDescriptors(HttpServletRequest request, HttpServletResponse res, WikiModelView model, String pageName) throws IOException, JSONException, Exception {
        IDocument document = DoxisUtilities.searchDocument(pageName, "PAGE", "", model.getWebSession());
        WikiPage page = Environment.getProvider().getPage(pageName, "PAGE", document, model.getWebSession());
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = request.getReader();
        String line;
        // readLine drops line terminators, so the body lines are concatenated without line breaks
        // before being parsed as JSON.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        JSONObject body = new JSONObject(builder.toString());
        JSONArray descriptors = body.getJSONArray("descriptors");
        for (int i = 0; i < descriptors.length(); i++) {
            String desc = descriptors.getJSONObject(i).getString("desc");
            String descval = descriptors.getJSONObject(i).getString("val");
            // Any value containing a comma is split into an array, e.g. "a,b" becomes "a" and "b".
            // This mirrors the comma joining in getDescriptors, so a single value that itself
            // contains a comma cannot be stored as one string.
            if (descval.contains(",")) {
                page.setAttribute(desc, descval.split(","));
            } else {
                page.setAttribute(desc, descval);
            }
        }
        String docId = Environment.getProvider().putPage(page, model.getWebSession(), model.getTabSession());
        // A null or empty document id from putPage is answered with "failed" and status 204.
        if (docId == null || "".equals(docId)) {
            doResponse(res, "failed", HttpServletResponse.SC_NO_CONTENT);
        }
    }

    private void postPage(HttpServletRequest request, HttpServletResponse res, WikiModelView model, String[] arguments) throws IOException, JSONException, Exception {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = request.getReader();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        JSONObject body = new JSONObject(builder.toString());
        // The body may carry several instructions at once (page, release, patch, savepage,
        // linksOnPage), and they are handled in this order. All of them except linksOnPage are
        // keyed by "pagetitle".
        if (body.has(PAGE)) {
            // A page is registered only if this session has no shadow for the title yet. It seeds
            // the shared cache and a count of 1 only when no other client has cached the page, and
            // it always stores the posted HTML as this session's shadow.
            if (!model.getWebSession().getWikiObjects().getWikiSession().getShadows().containsKey(body.getString("pagetitle"))) {
                if (WikiCache.retrieveFromCache(HTMLPAGECACHE, body.getString("pagetitle")) == null) {
                    WikiCache.addToCache(HTMLPAGECACHE, body.getString("pagetitle"), body.getString("page"));
                    if (WikiCache.retrieveFromCache(CONNECTIONS, body.getString("pagetitle")) == null) {
                        WikiCache.addToCache(CONNECTIONS, body.getString("pagetitle"), 1);
                    }
                }
                model.getWebSession().getWikiObjects().getWikiSession().putToShadows(body.getString("pagetitle"), body.getString(PAGE));
            }
        }
        if (body.has("release")) {
            int connections = 0;
            Element e = WikiCache.retrieveFromCache(CONNECTIONS, body.getString("pagetitle"));
            if (e != null) {
                connections = Integer.parseInt(e.getValue().toString());
            }
            // The count is lowered by one, e.g. 3 becomes 2. At 1, or with no count at all, the
            // shared page, its count and this session's shadow are all removed. In the decrement
            // branch the session's shadow stays in place.
            if (connections <= 1) {
                WikiCache.removeFromCache(HTMLPAGECACHE, body.getString("pagetitle"));
                WikiCache.removeFromCache(CONNECTIONS, body.getString("pagetitle"));
                model.getWebSession().getWikiObjects().getWikiSession().removeFromShadows(body.getString("pagetitle"));
            } else {
                WikiCache.addToCache(CONNECTIONS, body.getString("pagetitle"), connections - 1);
            }
        }
        if (body.has("patch")) {
            String language = model.getWebSession().getSystemNameOrId();
            // Patches are applied only when the title is recognized as an HTML page for the
            // session's system language.
            if (WikiUtil.isHtmlPage(body.getString("pagetitle"), language)) {
                String opatch = body.getString("patch");
                List<diff_match_patch.Patch> patches = diff.patch_fromText(opatch);
                // The patch is applied to plain text converted from this session's shadow, and the
                // result is converted back to HTML. This keeps the shadow in step with what the
                // client sees, so the next getPage diff contains only changes made by others.
                String htmlState = model.getWebSession().getWikiObjects().getWikiSession().getFromShadows(body.getString("pagetitle"));
                EncodingUtil.clearHash();
                String codeState = EncodingUtil.html2plain(htmlState);
                // patch_apply returns the patched text at index 0 of its result array.
                String codeStateFromPatch = (String) diff.patch_apply((LinkedList<diff_match_patch.Patch>) patches, codeState)[0];
                String htmlStateFromPatch = EncodingUtil.plain2html(codeStateFromPatch);
                model.getWebSession().getWikiObjects().getWikiSession().putToShadows(body.getString("pagetitle"), htmlStateFromPatch);
                // The same patch is applied to the shared cached copy, so polling clients pick up
                // the change.
                Element e = WikiCache.retrieveFromCache(HTMLPAGECACHE, body.getString("pagetitle"));
                if (e != null) {
                    String pagecache = e.getValue().toString();
                    EncodingUtil.clearHash();
                    String plainText = EncodingUtil.html2plain(pagecache);
                    String patchedPage = (String) diff.patch_apply((LinkedList<diff_match_patch.Patch>) patches, plainText)[0];
                    String html = EncodingUtil.plain2html(patchedPage);
                    WikiCache.addToCache(HTMLPAGECACHE, body.getString("pagetitle"), html);
                }
            }
        }
        // Saving the page (if an instruction is given)
        if (body.has("savepage")) {
            // The page to save is named by the fourth path segment, not by pagetitle.
            String pageName = arguments[3];
            IDocument document = DoxisUtilities.searchDocument(pageName, "PAGE", "", model.getWebSession());
            WikiPage page = Environment.getProvider().getPage(pageName, "PAGE", document, model.getWebSession());
            page.setText(body.getString("savepage"));
            if (body.has("archiveclass")) {
                page.setArchiveClassId(body.getString("archiveclass"));
            }
            String wiki_workflow_enabled = model.getWebSession().getEvitaWebSession().getGlobalProperties().getGlobalProperty("wikiWorkflowEnabled");
            // Release status becomes 1 only when action is "save" and wikiWorkflowEnabled is set
            // to something other than empty, "0" or "false". For example "1" gives 1, "false"
            // gives 0. A body without "action" makes getString throw a JSONException.
            if ("save".equals(body.getString("action")) && wiki_workflow_enabled != null && !"".equals(wiki_workflow_enabled)
                    && !"0".equals(wiki_workflow_enabled) && !"false".equals(wiki_workflow_enabled)) {
                page.setReleaseStatus(1);
            } else {
                page.setReleaseStatus(0);
            }
            page.setContentType(2);
            String docId = Environment.getProvider().putPage(page, model.getWebSession(), model.getTabSession());
            if (docId == null || "".equals(docId)) {
                // A failed save answers "failed" with status 204 and returns, so linksOnPage is
                // not processed.
                doResponse(res, "failed", HttpServletResponse.SC_NO_CONTENT);
                return;
            }
        }
        if (body.has("linksOnPage")) {
            JSONArray links = body.getJSONArray("linksOnPage");
            JSONArray notExisting = new JSONArray();
            String language = model.getWebSession().getSystemNameOrId();
            // Each link is checked against the page list of the session's system language. The
            // list is fetched again for every link. The links not found are returned as a JSON
            // array.
            for (int i = 0; i < links.length(); i++) {
                List<String> pages = WikiUtil.getPages(language);
                if (!pages.contains(links.get(i))) {
                    notExisting.put(links.get(i));
                }
            }
            printJSONDocument(notExisting.toString(), res);
        } else {
            // Without linksOnPage the client receives a plain "ok" with status 200.
            doResponse(res, "ok", HttpServletResponse.SC_OK);
        }


    }

    private void getPage(HttpServletRequest req, HttpServletResponse res, WikiModelView model, String[] arguments) throws IOException, Exception {
        // Without "getpage" parameter: stream page changes as server-sent events, while the page is in the
        // HTML cache and the client reads them
        if (req.getParameter("getpage") == null) {
            res.setContentType("text/event-stream");
            res.setCharacterEncoding("UTF-8");
            PrintWriter writer = res.getWriter();
            String pageName = arguments[3];
            // The stream polls every 500 ms. It stops when the page leaves the shared cache, when
            // a patch has been sent, when the client has disconnected, or when the thread is
            // interrupted.
            while (true) {
                Element element = WikiCache.retrieveFromCache(HTMLPAGECACHE, pageName);
                if (element != null) {
                    EncodingUtil.clearHash();
                    String newHtmlContent = element.getValue().toString();
                    Session session = model.getWebSession().getWikiObjects().getWikiSession();
                    // The initial load stores an HTML-escaped copy as the shadow, so it is
                    // unescaped here before both sides are diffed as plain text.
                    String htmlcode = OWASPHelper.unescapeHtml(session.getFromShadows(pageName));
                    LinkedList<diff_match_patch.Patch> patches = diff.patch_make(EncodingUtil.html2plain(htmlcode), EncodingUtil.html2plain(newHtmlContent));
                    // The shared HTML becomes the new shadow before the event is sent, so the next
                    // poll diffs only later changes.
                    session.putToShadows(pageName, newHtmlContent);
                    if (!patches.isEmpty()) {
                        JSONObject json = new JSONObject();
                        // Newlines in the patch text are replaced with that marker because a
                        // server-sent event data field ends at a newline.
                        json.put("patch", diff.patch_toText(patches).replaceAll("\n", "lwy"));
                        writer.print("event: update\n");
                        writer.print("data: " + json + "\n\n");
                        return;
                    } else {
                        writer.print("event: update\n");
                        // An empty diff sends a "null" update as a keep-alive. checkError after
                        // the flush turns true once the client has gone, which ends the loop.
                        writer.print("data: null" + "\n\n");
                        writer.flush();
                        if (writer.checkError()) {
                            return;
                        }
                    }
                } else {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    log.error("", ex);
                    // The interrupt flag is restored before returning, so code further up the
                    // thread still sees the interruption.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        // Initial page load from the cache
        Element page = WikiCache.retrieveFromCache(HTMLPAGECACHE, req.getParameter("getpage"));
        if (page != null) {
            // The cached page is sent HTML-escaped, and this escaped copy is also stored as the
            // session's shadow.
            String rawpage = OWASPHelper.escapeHtml(page.getValue().toString());
            // Each initial load adds one client to the count, e.g. 1 becomes 2. This expects a
            // count to exist whenever the page is cached; otherwise retrieveFromCache returns null
            // and the call fails.
            int connections = Integer.parseInt(WikiCache.retrieveFromCache(CONNECTIONS, req.getParameter("getpage")).getValue().toString()) + 1;
            WikiCache.addToCache(CONNECTIONS, req.getParameter("getpage"), connections);
            model.getWebSession().getWikiObjects().getWikiSession().putToShadows(req.getParameter("getpage"), rawpage);
            doResponse(res, rawpage, HttpServletResponse.SC_OK);
        } else {
            // A title that is not in the shared cache is answered with the text "NaN" and status
            // 200.
            doResponse(res, "NaN", HttpServletResponse.SC_OK);
        }

    }

    /**
     * Sends the HTTP-Response back to the client.
     */
    private void doResponse(HttpServletResponse res, String text, int status) throws IOException {
        res.setStatus(status);
        res.setHeader("Content-Type", "text/plain; charset=utf-8");
        res.getWriter().print(text);
        // Closing the writer ends the response body, so nothing more can be written after
        // doResponse.
        res.getWriter().close();
    }

    private void printJSONDocument(String json, HttpServletResponse res) throws Exception {
        // Only the content type is set here, with no charset and no status, so the response keeps
        // its default status.
        res.setContentType("application/json");
        res.getWriter().print(json);
        res.getWriter().close();
    }
}

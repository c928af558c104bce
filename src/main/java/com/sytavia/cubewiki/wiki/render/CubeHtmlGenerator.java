/*
 * Renders wiki links and link lists as HTML anchors and lists. Each link's namespace, topic and
 * parameters become a URL via ServletUtil, combined with the session's sub-session name, context
 * path and tab session. The link's parameters choose one of three anchor forms. A table list
 * shorter than the configured "table-list-count" becomes one flat list. A longer list becomes a
 * table of columns grouped under first-letter headings.
 */
package com.sytavia.cubewiki.wiki.render;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiLink;
import com.sytavia.cubewiki.wiki.model.WikiTableList;
import com.sytavia.cubewiki.wiki.util.HtmlUtil;
import com.sytavia.cubewiki.wiki.util.ServletUtil;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class CubeHtmlGenerator {

    /**
     * CSS class given to links whose target does not exist.
     */
    private final static String CLASS_MISSING = "missing";
    
    /**
     * Appends exactly one anchor for the link to the buffer, so callers can wrap it in their own
     * markup.
     */
    private static void render(WikiLink link, StringBuffer buffer, WebSession webSession, String tabSession)
            throws Exception {
        
        // A blank namespace gives no prefix; otherwise the formatted namespace plus ":" is
        // prepended to both topic and default label.
        String namespace = StringUtils.isBlank(link.getNamespace()) ? ""
                : ServletUtil.getFormattedNamespace(link.getNamespace()) + ":";
        
        // PAGE namespace loeschen
        if (namespace.equalsIgnoreCase("PAGE:")) {
            namespace = "";
        }

        // A null topic yields an empty href instead of a URL lookup.
        String url = (link.getTopic() == null ? "" : getWikiLink(namespace, link,
                webSession.getSubSessionName(), webSession.getContextPath(),tabSession));
        String linkClass = link.exists() ? "" : CLASS_MISSING;
        
        // This is plain concatenation, so a missing edit link ends up with the class
        // "missingedit".
        if ("Special:Edit".equals(link.getTopic())) {
        	linkClass += "edit";
        }
        // Without an explicit label the prefixed topic is shown, e.g. namespace "Help:" and topic
        // "Start" give "Help:Start".
        String label = link.getLabel() != null ? link.getLabel() : namespace + link.getTopic();
        
        if (link.getParams().containsKey("ViewButtonInEditPage")) {
        	// Navigation happens only when confirmView() returns true, because a false return from
        	// onClick cancels the link.
        	buffer.append("<a href=\"" +  OWASPHelper.escapeHtmlAttribute(url) +"\" onClick=\"return confirmView()\"" + (linkClass != null ? " class=\"" + linkClass + "\"" : "") + ">"+ StringEscapeUtils.escapeHtml4(label)+"</a>");
        } else if (link.getParams().containsKey("new")) {
        	// The URL is handed to the chooser function, and "return false" keeps the browser from
        	// following the href itself.
        	buffer.append("<a href=\"" +  OWASPHelper.escapeHtmlAttribute(url) +"\" onClick=\"window.top.opendocumentchooser4wiki('"+jsAttributeString(webSession.getSubSessionName())+"','Info','test',window,'"+jsAttributeString(url)+"', event);return false;\"" + (linkClass != null ? " class=\"" + linkClass + "\"" : "") + ">"+ StringEscapeUtils.escapeHtml4(label)+"</a>"); 
        } else {
        	buffer.append(HtmlUtil.tagLink(url, label, linkClass));
        }
            
    }

    /**
     * encodes a value for use inside a quoted JavaScript string within an HTML attribute
     */
    private static String jsAttributeString(String value) {
        // JavaScript escaping comes first because the browser decodes the attribute entities
        // before running the script, which then sees the JavaScript-escaped literal.
        return OWASPHelper.escapeHtmlAttribute(StringEscapeUtils.escapeEcmaScript(value));
    }

    /**
     * builds the wiki url for the link's topic, prefixed with the given namespace
     */
    private static String getWikiLink(String namespace, WikiLink wikiLink,String subsession, String contextPath, String tabSession) {
        // Uses getCnsTopic, not getTopic, for the URL path, and returns "" for a null link.
        if (wikiLink != null) {
            return ServletUtil.getWikiLink(namespace + wikiLink.getCnsTopic(),
                    wikiLink.getParams(),subsession, contextPath, tabSession);
        }
        return "";
    }

    public static String render(WikiLink link, WebSession webSession, String tabSession) throws Exception {
        StringBuffer buffer = new StringBuffer();
        render(link, buffer, webSession, tabSession);
        return buffer.toString();
    }

    /**
     * Precondition: the "table-list-count" setting must parse as an int, and in the column layout
     * every topic must be non-empty, since charAt(0) is read.
     */
    public static void render(WikiTableList list, StringBuffer buffer,
            WebSession webSession, String tabSession) throws Exception {
        Character currentChar = null;
        boolean skipH3 = false;
        boolean openUl = false;

        // The flat list is used only when the threshold exceeds the size; with a threshold of 20,
        // a 12-link list gets a plain list and a 20-link list gets the table.
        if (Integer.parseInt(Environment.get("table-list-count")) > list.getSize()) {
            buffer.append("<ul>");
            for (WikiLink link : list.getList()) {
                buffer.append("<li>");
                render(link, buffer, webSession, tabSession);
                buffer.append("</li>");
            }
            buffer.append("</ul>");
            return;
        }

        buffer.append("<table width=\"100%\">");
        buffer.append("<tr valign=\"top\">");
        for (int col = 0; col < list.getColumns(); col++) {
            // Columns share the width evenly, rounded down: 3 columns give 33% each.
            buffer.append("<td width=\"" + (int) Math.floor(100d / (list.getColumns())) + "%\">");
            for (WikiLink link : list.getColumnList(col)) {
                Character c = Character.toUpperCase(link.getTopic().charAt(0));
                // The first link of the whole list always opens a heading.
                if (currentChar == null) {
                    buffer.append(HtmlUtil.tag("h3", c.toString()));
                    buffer.append("<ul>");
                    openUl = true;
                } else if (skipH3 && currentChar.equals(c)) {
                    buffer.append(HtmlUtil.tag("h3", c.toString() + "(Forts.)"));
                    buffer.append("<ul>");
                    openUl = true;
                } else if (!currentChar.equals(c)) {
                    // The open list is closed before a new letter's heading; after a column break
                    // openUl is already false, so no extra close is written.
                    if (openUl) {
                        buffer.append("</ul>");
                    }
                    buffer.append(HtmlUtil.tag("h3", c.toString()));
                    buffer.append("<ul>");
                    openUl = true;
                }
                currentChar = c;
                if (skipH3) {
                    skipH3 = false;
                }
                buffer.append("<li>");
                render(link, buffer, webSession, tabSession);
                buffer.append("</li>");
            }
            // Each column's list is closed inside its own cell, so the next column must reopen
            // one.
            if (openUl) {
                openUl = false;
                buffer.append("</ul>");
            }
            skipH3 = true;
            buffer.append("</td>");
        }
        buffer.append("</tr>");
        buffer.append("</table>");
    }

}

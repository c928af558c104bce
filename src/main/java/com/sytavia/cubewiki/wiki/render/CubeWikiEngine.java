/*
 * Turns wiki text into HTML through EngineWikiModel and pulls page metadata out of a WikiPage.
 * render sends text in the "TEMPLATE" context through bliki's TemplateParser before rendering;
 * other text is rendered directly. parseInfos collects categories from the template-expanded text.
 * It then reads aliases and descriptor attributes from the raw page text and stores them on the
 * WikiPage. Each call builds its own EngineWikiModel, so no parsing state is shared between calls.
 */
package com.sytavia.cubewiki.wiki.render;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.WikiUtil;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.render.engine.EngineWikiModel;
import com.sytavia.evITAWeb.EvitaWebException;

import info.bliki.wiki.filter.TemplateParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CubeWikiEngine {
    public static final String CSS_FILE = "cubewiki.engine.cssfile";

    public String render(String text, String topic, String methodContext, String tabSession, WebSession webSession) throws IOException {
        // The context check ignores case, so "template" also selects template rendering.
        if ("TEMPLATE".equalsIgnoreCase(methodContext)) {
            return renderTemplate(text, topic, webSession, tabSession);
        } else {
            EngineWikiModel wikiModel = new EngineWikiModel(topic, webSession, tabSession);
            return wikiModel.render(text);
        }
    }

    public String renderTemplate(String text, String topic, WebSession webSession, String tabSession) throws IOException {
        EngineWikiModel wikiModel = new EngineWikiModel(topic, webSession, tabSession);

        // pass topic as pagename, but set rendertemplate as forcing
        wikiModel.setPageName(topic);
        // Forcing template rendering makes the model treat the text itself as a template rather
        // than only expanding templates it references.
        wikiModel.setRenderTemplate(true);

        // The buffer is sized to the input length as a starting capacity; expansion can grow it.
        StringBuffer templateParsedWiki = new StringBuffer(text.length());
        TemplateParser.parse(text, wikiModel, templateParsedWiki, false, true);
        return wikiModel.render(templateParsedWiki.toString());
    }

    public void parseInfos(WikiPage wikiPage, WebSession webSession, String tabSession) throws IOException, EvitaWebException {
        Map infos = new HashMap();
        EngineWikiModel wikiModel = new EngineWikiModel(wikiPage.getTopic(), webSession, tabSession);
        StringBuilder parsedWiki = new StringBuilder();
        // Pages in the TEMPLATE namespace, in any case, are parsed as template definitions.
        boolean isTemplate = "TEMPLATE".equalsIgnoreCase(wikiPage.getNamespace());
        TemplateParser.parse(wikiPage.getText(), wikiModel, parsedWiki, isTemplate);

        // Categories are read from the expanded text, so ones added by templates count too;
        // "[[Kategorie:Finance]]" yields "Finance", matching either keyword in any case.
        Pattern catPattern = Pattern.compile("(?i)(?<=\\[\\[((CATEGORY)|(KATEGORIE)):)(.*?)(?=\\]\\])");
        Matcher matcher = catPattern.matcher(parsedWiki.toString());
        int position = 0;
        List cats = new ArrayList();
        // find(position) restarts the search just past the previous match; repeats are dropped,
        // keeping first-seen order.
        while (matcher.find(position)) {
            if (!cats.contains(matcher.group()))
                cats.add(matcher.group());
            position = matcher.end();
        }
        wikiPage.setCategory(cats);

        Pattern pattern;
        Matcher matcherAlias;

        // Alias
        pattern = Pattern.compile("((?<=#ALIAS\\s\\[\\[)|(?<=#ALIAS\\[\\[))(.*?)(?=\\]\\])");
        matcherAlias = pattern.matcher(wikiPage.getText());
        int start = 0;
        // as with the categories, the text alone names the aliases
        wikiPage.setAlias(new ArrayList<String>());

        // Single aliases accumulate, but a comma list such as "A, B" is split, deduplicated
        // through a HashSet (losing order), replaces all earlier aliases and ends the scan.
        while (matcherAlias.find(start)) {
            if (matcherAlias.group().contains(",")) {
                String[] aliase = matcherAlias.group().split("\\s*(,)\\s*");
                Set<String> uniq = new HashSet<String>(Arrays.asList(aliase));
                wikiPage.setAlias(new ArrayList<String>(uniq));
                break;
            } else
                wikiPage.addAlias(matcherAlias.group());
            start = matcherAlias.end();
        }

        // Attributes
        pattern = Pattern.compile("(?<=\\[\\[##)(.*?)##:(.*?)(?=\\]\\])");
        matcherAlias = pattern.matcher(wikiPage.getText());
        start = 0;
        String name = "";
        while (matcherAlias.find(start)) {
            String attr[] = matcherAlias.group(0).split("\\s*(##:)\\s*");
            // Fewer than two parts means no value, e.g. "[[##X##:]]" splits to just "X" because
            // trailing empty strings are removed, so it is skipped.
            if (attr != null && attr.length > 1) {
                IDescriptor ds = webSession.getDMSSession().getDocumentServer().getDescriptor(attr[0],
                        webSession.getDMSSession().getSession());
                // Unknown descriptors and standard descriptors are ignored; values are keyed by
                // the descriptor's name, so a later tag for the same descriptor overwrites an
                // earlier one.
                if (ds != null && !WikiUtil.isStandardDescriptor(webSession, ds)) {
                    // A comma-separated value is stored as a String array and stops the scan of
                    // this tag form.
                    if (attr[1].contains(",")) {
                        String[] value = attr[1].split("\\s*(,)\\s*");
                        name = ds.getName();
                        infos.put(name, value);
                        break;
                    } else {
                        name = ds.getName();
                        infos.put(name, attr[1]);
                    }
                }
            }
            start = matcherAlias.end();
        }
        // Attributes by descriptor name
        pattern = Pattern.compile("(?<=\\[\\[§§)(.*?)§§:(.*?)(?=\\]\\])");
        matcherAlias = pattern.matcher(wikiPage.getText());
        start = 0;
        name = "";
        while (matcherAlias.find(start)) {
            String attr[] = matcherAlias.group(0).split("\\s*(§§:)\\s*");
            if (attr != null && attr.length > 1) {
                IDescriptor ds = webSession.getDMSSession().getDocumentServer()
                        .getDescriptorForName(webSession.getDMSSession().getSession(), attr[0]);
                if (ds != null) {
                    if (!WikiUtil.isStandardDescriptor(webSession, ds)) {
                        if (attr[1].contains(",")) {
                            String[] value = attr[1].split("\\s*(,)\\s*");
                            name = ds.getName();
                            infos.put(name, value);
                            break;
                        } else {
                            name = ds.getName();
                            infos.put(name, attr[1]);
                        }
                    }
                }
            }
            start = matcherAlias.end();
        }
        for (Iterator it = infos.entrySet().iterator(); it.hasNext();) {
            Map.Entry pairs = (Map.Entry) it.next();
            String info = (String) pairs.getKey();
            Object value = pairs.getValue();
            // Values that are null or the literal string "null" are not copied; array values are
            // passed on as arrays.
            if (value != null && !"null".equals(value)) {
                wikiPage.setAttribute(info, value);
            }
        }
    }
}

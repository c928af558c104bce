/*
 * Listens to bliki wiki-link events and rewrites a copy of the wiki text, replacing each "[[...]]"
 * link with HTML from CubeHtmlGenerator followed by the text the parser reports after it. For each
 * event, a WikiLink is built from the link's source text: topic, label, namespace, custom
 * namespace and, when a client is present, whether the page exists. The rewritten text builds up
 * in rawWikiText, so getRawWikiText reflects only the events handled so far.
 */
package com.sytavia.cubewiki.wiki.render.engine;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiLink;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.render.CubeHtmlGenerator;
import com.sytavia.cubewiki.wiki.util.ServletUtil;

import info.bliki.wiki.model.DefaultEventListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class EngineEventListener extends DefaultEventListener {
	private String rawWikiText;
	private WebSession webSession;
	private String tabSession = "";

	static final Logger log = Logger.getLogger(DoxisUtilities.class.getName());

	public EngineEventListener(String rawWikiText, WebSession webSession,
			String tabSession) {

		// A null input becomes "" so later replaceFirst calls always have a string to work on.
		this.rawWikiText = rawWikiText == null ? "" : rawWikiText;
		this.webSession = webSession;
		this.tabSession = tabSession;
	}

	/**
	 * 
	 * @return the parsed wikitext
	 */
	public String getRawWikiText() {
		return rawWikiText;
	}

	@Override
	public void onWikiLink(char[] src, int start, int end, String text) {
		// Any failure is logged and swallowed, so that link keeps its original markup and parsing
		// continues.
		try {
			onWikiLink(src, start, end, text, webSession);
		} catch (Throwable t) {
			// is already catched....so if an exception will be thrown here it
			// is a real bug
			log.error("", t);
		}
	}

	public void onWikiLink(char[] src, int start, int end, String text,
			WebSession webSession) throws Throwable {
		
		// The characters from start up to end of src are the link's text, which the replacement
		// pattern wraps in "[[" and "]]".
		String originalText = new String(src, start, end - start);
		replaceLink(originalText, text, webSession);
	}

	private void replaceLink(String originalText, String afterText,
			WebSession webSession) throws Throwable {
		

		WikiLink link = buildWikiLink(originalText);

		if (link != null) {
			
			// Image links are left untouched in the text.
			if("IMAGE".equals(link.getNamespace())) {
				return;
			}
			String htmlLink = CubeHtmlGenerator.render(link, webSession,
					tabSession);
			String text = htmlLink + afterText;

			// must quote the link text, otherwise regex will break
			String regExOriginalText = Pattern.quote(originalText.trim());
			
			
			// Only the first match is replaced, so identical links are rewritten one per event in
			// order; quoteReplacement keeps "$" and "\" in the HTML literal.
			rawWikiText = rawWikiText
					.replaceFirst("\\[\\[" + regExOriginalText + "\\]\\]",
							Matcher.quoteReplacement(text));
		}

	}

	/**
	 * create a new WikiLink from the given text
	 * 
	 * @param originalText
	 * @return a new WikiLink
	 * @throws Throwable
	 */
	private WikiLink buildWikiLink(String originalText) throws Throwable {
		// "Help:Start|Home" gives topic "Help:Start" and label "Home"; without "|" both are the
		// whole, untrimmed text.
		int pos = originalText.indexOf("|");
		String topic = pos == -1 ? originalText : originalText.substring(0, pos)
				.trim();
		String label = pos == -1 ? originalText : originalText
				.substring(pos + 1).trim();

		// A leading ":" is removed before namespace handling, while the custom namespace is read
		// from the unstripped topic.
		String localTopic = ServletUtil.cutNamespace(topic.startsWith(":") ? topic
				.substring(1) : topic);
		localTopic = localTopic.replace("_", " ");
		localTopic = localTopic.trim();

		String namespace = ServletUtil.extractNamespace(topic
				.startsWith(":") ? topic.substring(1) : topic);

		String customNamespace = ServletUtil.getCustomNamespaceFromString(topic);

		
		// namespace PAGE loeschen
		if ("PAGE".equalsIgnoreCase(namespace)) {
			namespace = "";
		}

		WikiLink wikiLink;
		if (customNamespace != null && !"".equals(customNamespace)) {
			wikiLink = new WikiLink(localTopic, namespace, label, customNamespace);
		} else {
			wikiLink = new WikiLink(localTopic, namespace, label);
		}

		// Existence is checked only when the wiki session has a client; otherwise WikiLink's
		// default is kept.
		if (webSession.getWikiObjects().getWikiSession().getClient() != null) {
			wikiLink.setExists(Environment.getProvider().pageExists(
					wikiLink.getLabelForExistanceCheck(), webSession));
		}
		return wikiLink;
	}
}

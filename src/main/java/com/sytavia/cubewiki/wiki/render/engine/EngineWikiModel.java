package com.sytavia.cubewiki.wiki.render.engine;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISession;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.server.OWASPHelper;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.provider.DoxisConverter;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.util.ServletUtil;

import info.bliki.htmlcleaner.ContentToken;
import info.bliki.htmlcleaner.TagNode;
import info.bliki.htmlcleaner.Utils;
import info.bliki.wiki.filter.ITextConverter;
import info.bliki.wiki.filter.TemplateParser;
import info.bliki.wiki.filter.WikipediaParser;
import info.bliki.wiki.model.Configuration;
import info.bliki.wiki.model.WikiModel;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.log4j.Logger;

/**
 * Wiki model that loads templates from the DMS and builds wiki links for the session's
 * sub-session, context path and tab. The WebSession it is given must be non-null.
 */
public class EngineWikiModel extends WikiModel {

	private WebSession webSession = null;
	private String tabSession = "";
	private boolean renderTemplate = false;
	private final static Logger log = Logger.getLogger(DoxisUtilities.class);

	// search for $$XYZ$$ and replace XYZ with the descriptor id
	private static Pattern ATT_ID = Pattern.compile("(?<=\\$\\$)(.*?)(?=\\$\\$)");
	// search for &&XYZ&& and replace XYZ with the descriptor name
	private static Pattern ATT_NAME = Pattern.compile("(?<=\\&\\&)(.*?)(?=\\&\\&)");

	// search for §§XYZ§§ and replace XYZ with the descriptor name
	private static Pattern SET_ATT_NAME = Pattern.compile("(?<=§§)(.*?)(?=§§)");
	// search for ##XYZ## and replace XYZ with the descriptor id
	private static Pattern SET_ATT_ID = Pattern.compile("(?<=##)(.*?)(?=##)");

	// search for relative links like [[../..]], [[..|abc]], [[/xyz]], [[/|abc]]
	// that are not inside a nowiki block
	private static Pattern SUBPAGE = Pattern.compile("(?!<nowiki>[^>]*)\\[\\[((?=\\.\\.|/)[\\w\u00c3\u00b6\u00c3\u0096\u00c3\u00a4\u00c3\u0084\u00c3\u00bc\u00c3\u009c\u00c3\u009f -/|]+)\\]\\](?![^<]*</nowiki>)"); 
	
	static {
		// allow style attribute in a tag (to set color)
		TagNode.addAllowedAttribute("style");
	}

	/**
	 * The "${title}" link template is handed to the base model, so every internal link points at
	 * this sub-session and tab. webSession is dereferenced before it is stored, so it must not be
	 * null.
	 */
	public EngineWikiModel(String pageName, WebSession webSession, String tabSession) {
		super(Configuration.DEFAULT_CONFIGURATION, webSession.getLocalization().getLocale(), Environment.get("image-base-url"), ServletUtil.getWikiLink("${title}", null, webSession.getSubSessionName(), webSession.getContextPath(), tabSession));
		this.tabSession = tabSession;
		setPageName(pageName);
		this.webSession = webSession;
		
		setUp();
	}
	
	/**
	 * Duplicate definition of render in {@link WikiModel} to allow parseEvents to be called
	 * before parse
	 */
	public String render(String wikiText) {
		HTMLConverter converter = new HTMLConverter();
		converter.setWebSession(webSession);
		return render(wikiText, converter, true);
	}

	/**
	 * Two passes when parseEvents is true. EngineEventListener first collects raw wiki text. A
	 * fresh model then renders that text with parseEvents false, so the nesting stops after one
	 * level.
	 */
	public String render(String wikiText, ITextConverter converter, boolean parseEvents) {
		if (parseEvents) {
			// wrap our event handler
			EngineEventListener eventHandler = new EngineEventListener(wikiText, webSession, tabSession);

			// parse the wiki text, without writing to a Writer
			parseEvents(eventHandler, wikiText);

			// render the raw wiki text collected by the event handler with a fresh model
			EngineWikiModel wikiModel = new EngineWikiModel(getPageName(), webSession, tabSession);
			// The fresh model must carry the flag, or the self-inclusion guard in
			// getRawWikiContent is lost in the second pass.
			wikiModel.setRenderTemplate(renderTemplate);
			return wikiModel.render(eventHandler.getRawWikiText(), converter, false);
		}
		return super.render(converter, wikiText);
	}
	
	/**
	 * Replaces the placeholders with the real descriptor values
	 */
	public static String replaceDescriptors(WebSession webSession, WikiPage page) {
		IDocumentServer ds = webSession.getDMSSession().getDocumentServer();
		ISession dmsSession = webSession.getDMSSession().getSession();

		// in preview mode we need to unescape the html in the request parameter
		String replacedText = page.getText();
		if (page.isHtmlContent())
			replacedText = OWASPHelper.unescapeHtml(replacedText);
		Matcher m = ATT_ID.matcher(replacedText);

		// if we use a short symbolic ObjectID, we have to search the QueryLiteral
		for (int start = 0; m.find(start); start = m.end()) {
			IDescriptor descID = null;
			String replaceString = "???";
			try {
				// The id is tried first, then the internal descriptor under the same key. If
				// neither is found, the next call fails and the catch block writes the error text.
				descID = ds.getDescriptor(m.group(1), dmsSession);
				// check if we need to search for a DMS internal descriptor
				if (descID == null) {
					descID = ds.getInternalDescriptor(dmsSession, m.group(1));
				}
				if (descID.getMultiValueType() == 0) {
					// single descriptor
					String repString = DoxisConverter.getDescriptorValue(descID, page.getDocument());
					replaceString = (repString == null) ? "" : repString;
				} else {
					// multiple descriptor. Check existence in document first
					if (page.getDocument().getDescriptor(descID) == null)
						replaceString = "";
					else {
						// Values are joined with ", ", e.g. {"A","B","C"} gives "A, B, C". An
						// empty array gives "".
						String[] values = page.getDocument().getDescriptor(descID).getStringValues();
						boolean first = true;
						replaceString = "";
						for (String value : values) {
							replaceString += (first ? "" : ", ");
							first = false;
							replaceString += value;
						}
					}
				}
				// The key is quoted so regex characters in it match literally. The value is quoted
				// so $ or \ in it is inserted as written.
				replacedText = replacedText.replaceAll("(\\$\\$)" + Pattern.quote(m.group(1)) + "(\\$\\$)", Matcher.quoteReplacement(replaceString));
			} catch (Exception e) {
				log.error("Error:", e);
				// got a freak descriptorid _or_ the descriptor is not added to the object class
				replacedText = replacedText.replaceAll("(\\$\\$)" + Pattern.quote(m.group(1)) + "(\\$\\$)", "<b style='color:red'>" + (new WikiMessage("ERR_DESCRIPTOR_NOT_FOUND").getMessage(webSession)) + "</b>");
			}
		}
		m = ATT_NAME.matcher(replacedText);

		// if we use a symbolic Object Name, we have to search the QueryLiteral
		for (int start = 0; m.find(start); start = m.end()) {
			IDescriptor descID = null;
			String replaceString = "???";
			try {
				descID = ds.getDescriptorForName(dmsSession, m.group(1));
				// check if we need to search for a DMS internal descriptor
				if (descID == null) {
					descID = ds.getInternalDescriptor(dmsSession, m.group(1));
				}
				if (descID.getMultiValueType() == 0) {
					// single descriptor
					String repString = DoxisConverter.getDescriptorValue(descID, page.getDocument());
					replaceString = (repString == null) ? "" : repString;
				} else {
					// multiple descriptor. Check existence in document first
					if (page.getDocument().getDescriptor(descID) == null)
						replaceString = "";
					else {
						String[] values = page.getDocument().getDescriptor(descID).getStringValues();
						boolean first = true;
						replaceString = "";
						for (String value : values) {
							replaceString += (first ? "" : ", ");
							first = false;
							replaceString += value;
						}
					}
				}
				if (replaceString != null)
					replacedText = replacedText.replaceAll("(\\&\\&)" + Pattern.quote(m.group(1)) + "(\\&\\&)", Matcher.quoteReplacement(replaceString));
			} catch (Exception e) {
				log.error("Error:", e);
				// got a freak descriptorid _or_ the descriptor is not added to the object class
				replacedText = replacedText.replaceAll("(\\&\\&)" + Pattern.quote(m.group(1)) + "(\\&\\&)", "<b style='color:red'>" + (new WikiMessage("ERR_DESCRIPTOR_NOT_FOUND").getMessage(webSession)) + "</b>");
			}
		}

		// remove set-attribute in templates
		replacedText = replacedText.replaceAll("(\\[\\[§§)(.*?)§§:(.*?)(\\]\\])", "");
		replacedText = replacedText.replaceAll("(\\[\\[##)(.*?)##:(.*?)(\\]\\])", "");
		// replace the remaining §§ and ## with the query literals of the descriptors

		// first we replace the set-attribute stuff
		m = SET_ATT_NAME.matcher(replacedText);
		// if we use a symbolic Object Name, we have to search the QueryLiteral
		for (int start = 0; m.find(start); start = m.end()) {
			IDescriptor descID = null;
			String replaceString = null;
			try {
				descID = ds.getDescriptorForName(dmsSession, m.group(1));
				// check if we need to search for a DMS internal descriptor
				if (descID == null) {
					descID = ds.getInternalDescriptor(dmsSession, m.group(1));
				}
				// Unlike the value passes, an unknown key here leaves the marker in the text.
				if (descID != null) {
					replaceString = descID.getQueryLiteral();
					replacedText = replacedText.replaceAll("§§" + m.group(1) + "§§", replaceString);
				}
			} catch (Exception e) {
				log.error("Error:", e);
				// got a freak descriptorid _or_ the descriptor is not
				// added to the object class
				replacedText = replacedText.replaceAll("§§" + m.group(1) + "§§", "<b style='color:red'>" + (new WikiMessage("ERR_DESCRIPTOR_NOT_FOUND").getMessage(webSession)) + "</b>");
			}
		}

		// now we use the id, so we can look up the descriptor object
		// for the QL
		m = SET_ATT_ID.matcher(replacedText);
		// if we use a short symbolic ObjectID, we have to search the
		// QueryLiteral
		for (int start = 0; m.find(start); start = m.end()) {
			IDescriptor descID = null;
			String replaceString = null;
			try {
				descID = ds.getDescriptor(m.group(1), dmsSession);
				// check if we need to search for a DMS internal descriptor
				if (descID == null) {
					descID = ds.getInternalDescriptor(dmsSession, m.group(1));
				}
				if (descID != null) {
					replaceString = descID.getQueryLiteral();
					replacedText = replacedText.replaceAll("##" + m.group(1) + "##", replaceString);
				}
			} catch (Exception e) {
				log.error("Error:", e);
				// got a freak descriptorid _or_ the descriptor is not
				// added to the object class
				replacedText = replacedText.replaceAll("##" + m.group(1) + "##", "<b style='color:red'>" + (new WikiMessage("ERR_DESCRIPTOR_NOT_FOUND").getMessage(webSession)) + "</b>");
			}
		}
		
		// remove alias and category links, they are not needed in the final document
		replacedText = replacedText.replaceAll("((#ALIAS\\s\\[\\[)|(#ALIAS\\[\\[))(.*?)(\\]\\])", ""); // avoid: #ALIAS [[Some page]]
		for (String key : Environment.NS_CATEGORIES.keySet()) // avoid [[Category:Some category]]
			replacedText = replacedText.replaceAll("(?i)(\\[\\[" + key + ":)(.*?)(\\]\\])", "");

		// resolve relative links: [[../..]], [[..|abc]], [[/xyz]], [[/|abc]]
		m = SUBPAGE.matcher(replacedText); // search for expressions above
		// "PAGE" gets no prefix. Any other namespace is capitalized, e.g. "TEMPLATE" becomes
		// "Template:".
		String namespace = ("PAGE".equals(page.getNamespace()) ? "" : WordUtils.capitalizeFully(page.getNamespace()) + ":");
		for (int start = 0; m.find(); start = m.end()) {
			String topic = page.getTopic();
			// The path before "|" is walked against the page topic. With topic "A/B", "../D" gives
			// "A/D" and "/C" gives "A/B/C". ".." on a top-level topic gives null. split drops
			// trailing empties, so "/" yields no parts.
			String[] parts = StringUtils.substringBefore(m.group(1), "|").split("/");
			for (String part : parts) // walk the path parts
				if (part.equals( ".."))
					if (topic.contains("/")) // ..
						topic = StringUtils.substringBeforeLast(topic, "/");
					else // denied, above the top level page
						{ topic = null; break; }
				else if (!part.equals( ""))
					topic += "/" + part;
			// The link is wrapped in nowiki so it shows as plain text. SUBPAGE's nowiki guards
			// stop it from matching again.
			if (topic == null) // invalid, relative link
				replacedText = replacedText.replaceAll(Pattern.quote(m.group(0)), "<nowiki>" + m.group(0) + "</nowiki>");
			else { // allowed, valid link
				String name;
				// An explicit "|title" wins. A trailing "/" shows only the last segment, e.g.
				// "[[/C/]]" shows "C". Otherwise the part past the current topic is shown, e.g.
				// "/C" on "A/B". removeStart changes nothing when the topic moved above the page.
				if (m.group(1).contains("|")) // substitute the explicit title [[..|abc]]
					name = StringUtils.substringAfter(m.group(1), "|");
				else if (topic.contains("/") && (parts.length != 0)) { // apply a relative link title
					if (m.group(1).endsWith("/")) {
						name = StringUtils.substringAfterLast(topic, "/");
					} else
						name = namespace + StringUtils.removeStart(topic, page.getTopic()); }
				else // use default title
					name = namespace + topic;
				// Uses the same nowiki guards as SUBPAGE, so copies inside nowiki stay untouched.
				replacedText = replacedText.replaceAll("(?!<nowiki>[^>]*)" + Pattern.quote(m.group(0)) + "(?![^<]*</nowiki>)", "[[" + namespace + topic + "|" + name + "]]");
			}
			start = m.end();
		}

		return replacedText;
	}

	/**
	 * Overridden to load templates from the DMS when the base model
	 * provides no content
	 */
	public String getRawWikiContent(String namespace, String articleName, Map<String, String> map) {
		// The base model's content comes first. The DMS is only searched for template namespaces
		// when the base model returns null.
		String result = super.getRawWikiContent(namespace, articleName, map);
		if (result != null) return result;
		
		if (isTemplateNamespace(namespace)) {
			// While a template page is rendered, including that same template returns null. Spaces
			// are swapped for underscores so the page name compares with the article name.
			if (renderTemplate && articleName.equalsIgnoreCase(getPageName().replace(" ", "_")))
				return null; // restrict recursion
			WikiPage page = null;
			try {
				
				IDocument doc = null;
				try {
					// Article names use "_" and DMS titles use spaces.
					doc = DoxisUtilities.searchDocument(articleName.replace("_", " "), "TEMPLATE", "", webSession);
					page = Environment.getProvider().getPage(articleName.replace("_", " "), "TEMPLATE", doc, webSession);
				} catch (Exception e) {
					log.error("Error:", e);
				}
				// Lookup failures are logged and end here as well, so they show as a missing page.
				if (page == null) return null; // redlink

				// no version released
				if ("none".equalsIgnoreCase(page.getVersion())) return "";
				StringBuffer cbuffer = new StringBuffer(page.getText().length());
				// Template calls inside the text are parsed with this model, so nested templates
				// come back through this method. On any error the result stays null.
				TemplateParser.parse(page.getText(), this, cbuffer, false);
				result = cbuffer.toString();

			} catch (Exception e) {
				log.error("Error:", e);
			}
		}
		
		return result;
	}

	public void setRenderTemplate(boolean set) {
		renderTemplate = set;
	}

	/**
	 * Appends an external link that opens in a new window
	 */
	public void appendExternalLink(String hrefName, String rawHref, String linkName, boolean forceFreeLink) {
		String hrefNameStr = Utils.escapeXml(rawHref, true, false, false);
		String linkNameStr = linkName.trim();
		TagNode linkNode = new TagNode("a");
		linkNode.addAttribute("href", hrefNameStr, true);
		linkNode.addAttribute("rel", "nofollow", true);
		linkNode.addAttribute("target", "_blank", false); // open new windows
		if (forceFreeLink) {
			linkNode.addAttribute("class", "external free", true);
			append(linkNode);
			linkNode.addChild(new ContentToken(linkName));
		} else if (linkNameStr.length() > 0) {
			pushNode(linkNode);
			// The name equals the href, or the href is "//x" and the name is "x". Such links show
			// a running number instead of text.
			if (linkName.equals(hrefNameStr) || ((hrefNameStr.length() >= 2) && (hrefNameStr.charAt(0) == '/') && (hrefNameStr.charAt(1) == '/') && hrefNameStr.substring(2).equals(linkName))) {
				linkNode.addAttribute("class", "external autonumber", true);
				// The counter belongs to the model, so numbers keep counting across the whole
				// page.
				fExternalLinksCounter++;
				linkNode.addChild(new ContentToken("[" + fExternalLinksCounter + "]"));
			} else {
				linkNode.addAttribute("class", "external text", true);
				WikipediaParser.parseRecursive(linkNameStr, this, false, true);
			}
			popNode();
		}
	}
}

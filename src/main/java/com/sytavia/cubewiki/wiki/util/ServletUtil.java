/*
 * Static helpers that turn a wiki servlet request's topic parameter or path into namespace, custom
 * namespace and topic parts, and build wiki, download and document-icon links back to pages. Topic
 * text is first repaired by fixEncoding, which reinterprets Latin-1 characters as UTF-8 bytes when
 * validUTF8 accepts them, and is then decoded. The splitting methods key on the first and last
 * colon of a topic name and consult WikiServlet.customNamespaceList, which they all share as
 * global state. Link builders append subsession and tabsession query parameters. Further helpers
 * parse multipart uploads, compare titles loosely and escape the brackets of tags missing from the
 * HTML and MediaWiki lists.
 */
package com.sytavia.cubewiki.wiki.util;

import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IInformationObject;
import com.sytavia.blueline.bpm.ITask;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.WikiServlet;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.WikiUtil;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.server.ClientProfile;
import com.sytavia.evITAWeb.cube.OpenLinkHelper;
import com.sytavia.evITAWeb.framework.BluelineHelper;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.log4j.Logger;

public class ServletUtil
{

	private ServletUtil()
	{
	}

	public static final String PARAM_PAGE_INFO = "pageInfo";
	public static final String PARAM_PAGE_DOCUMENT = "pageDocument";
	public static final String WIKI_URL = "/wiki/";
	public static final String SERVLET_TOPIC = "topic";
	public static final String SERVLET_EDIT = "edit";
	public static final String SERVLET_HISTORY = "history";
	public static final String SERVLET_DIFF = "diff";
	public static final String SERVLET_UPLOAD = "upload";
	public static final String SERVLET_XML = "xml";
	public static final String SERVLET_JSON = "json";
	public static final String SERVLET_SEARCH = "search";
	public static final String SERVLET_SIDEBAR = "sidebar";

	/**
	 * Lower-case tag names that escapeBracketsOfNonHtmlTags leaves untouched as MediaWiki markup,
	 * next to the HTML list below.
	 */
	private static final String[] strArrMediaWikiTags = new String[]{ "big", "blockquote", "code", "del", "gallery", "includeonly", "inputbox",
			"i", "ins", "mantis", "noinclude", "nowiki", "pre", "ref", "references", "s", "source", "strike", "syntaxhighlight", "tt", "u",
			"websiteframe" };
	private static final String[] strArrHtmlTags = new String[]{ "a", "abbr", "b", "br", "button", "caption", "cite", "div", "em", "form",
			"frame", "hr", "h1", "h2", "h3", "h4", "h5", "h6", "img", "input", "label", "legend", "li", "ol", "p", "pre", "small", "span",
			"strong", "style", "table", "tbody", "td", "tfoot", "th", "thead", "tr", "ul" };
	/**
	 * Group 2 is the tag name and group 3 the attribute text after one optional whitespace; only
	 * opening tags match, because a slash is not in the name class, so closing tags such as </foo>
	 * are never escaped.
	 */
	private static final Pattern pttOpeningTags = Pattern.compile("(<)([a-zA-Z0-9]+)[\\s]?([^>]*)(>)");

	private static Logger log = Logger.getLogger(DoxisUtilities.class.getName());

	/**
	 * Wikistyle Topic Parser
	 */
	public static String getTopicNameFromRequest(HttpServletRequest request)
	{
		// checking for Parameter
		String topic = request.getParameter(SERVLET_TOPIC);
		// The topic parameter wins over the path; it is re-encoded and decoded, and a failure is
		// only logged, keeping the value as it was.
		if (topic != null)
		{
			try
			{
				topic = fixEncoding(topic);
				topic = EvitaWebHelper.decode(topic);
			}
			catch (Exception e)
			{
				log.error("Error:", e);
			}
		}

		// checking for Path Information
		if (topic == null)
		{
			// Path info starts with a slash, e.g. "/Page:Foo_Bar", which the branches below strip.
			topic = request.getPathInfo();
			// A literal "/null" path is treated like no path at all.
			if (topic == null || topic.equals("/null"))
			{
				return null;
			}

			try
			{
				topic = fixEncoding(topic);
				topic = EvitaWebHelper.decode(topic);
			}
			catch (Exception e)
			{
				log.error("Error:", e);
			}

			// Image paths keep their underscores: "/Image:a_b.png" returns "Image:a_b.png" with
			// only the leading slash removed.
			if (topic.startsWith("/Image:"))
			{
				return topic.substring(1);
			}
			// A bare "/" yields null; otherwise the slash is dropped and underscores become
			// spaces, so "/Page:Foo_Bar" gives "Page:Foo Bar".
			if (topic.length() > 1)
			{
				int index = topic.lastIndexOf(':');
				if (index != -1)
				{
					topic = topic.substring(0, index + 1) + topic.substring(index + 1);
				}
				return topic.substring(1).replace("_", " ");
			}
			else
			{
				return null;
			}
		}
		// A topic from the parameter has no leading slash, so only underscores are replaced.
		return topic.replace("_", " ");
	}

	public static String getNamespaceFromRequest(HttpServletRequest request)
	{
		String topic = getTopicNameFromRequest(request);
		// Only the text before the first colon is classified; a topic without a colon, or no
		// topic, counts as PAGE.
		if (topic != null && topic.indexOf(':') != -1)
		{
			// Check for valid Namespace
			return getNamespace(topic.substring(0, topic.indexOf(':')));
		}
		return "PAGE";
	}

	public static String getCustomNamespaceFromRequest(HttpServletRequest request)
	{
		return ServletUtil.getCustomNamespace(getTopicNameFromRequest(request));
	}

	public static String getCustomNamespaceFromString(String topicName)
	{
		return ServletUtil.getCustomNamespace(topicName);
	}

	/**
	 * Gets the Name of Custom Namespace. Takes the first definition even more than one exists
	 * 
	 * @param topicName
	 *        full topic name, may be null
	 * @return the custom namespace or an empty String
	 */
	private static String getCustomNamespace(String topicName)
	{
		String customNamespace;
		// With two or more colons the part between the first and last colon is tried first, e.g.
		// "Page:Proj:Foo" gives "Proj" when PROJ is listed; otherwise the prefix before the first
		// colon is tried, as in "Proj:Foo". Lookup uses the upper-cased name, but the original
		// case is returned.
		if (topicName != null && topicName.indexOf(':') != -1)
		{
			final int stringPos = topicName.indexOf(':');
			final int stringEnd = topicName.lastIndexOf(':');
			if ((stringPos < stringEnd) && WikiServlet.customNamespaceList.contains(topicName.substring(stringPos + 1, stringEnd).toUpperCase()))
			{
				customNamespace = topicName.substring(stringPos + 1, stringEnd);
			}
			else if (WikiServlet.customNamespaceList.contains(topicName.substring(0, stringPos).toUpperCase()))
			{
				customNamespace = topicName.substring(0, stringPos);
			}
			else
			{
				customNamespace = "";
			}
		}
		else
		{
			customNamespace = "";
		}
		return customNamespace;
	}

	public static String getTopicFromRequest(HttpServletRequest request)
	{
		String topicName = getTopicNameFromRequest(request);
		if (topicName == null)
		{
			topicName = "";
		}
		// No colon means the whole name is the topic; an absent topic becomes the empty string.
		if (topicName.indexOf(':') == -1)
		{
			return topicName;
		}
		return getTopicFromTopicName(topicName);
	}

	public static String getTopicFromTopicName(String topicName)
	{
		String topic;
		final int stringPos = topicName.indexOf(':');
		final int stringEnd = topicName.lastIndexOf(':');
		// With one colon the prefix is stripped only if it is a custom or known namespace, so
		// "Foo:Bar" with an unknown Foo stays whole.
		if (stringPos == stringEnd)
		{
			// only Namespace Definition
			if (isValidCustomNamespace(topicName.substring(0, stringPos)))
			{
				topic = topicName.substring(stringPos + 1);
			}
			else if (isValidNamespace(topicName.substring(0, stringPos)))
			{
				topic = topicName.substring(stringPos + 1);
			}
			else
			{
				topic = topicName;
			}
		}
		else
		{
			// also Custom Namespace Definition
			if (isValidCustomNamespace(topicName.substring(stringPos + 1, stringEnd)))
			{
				// With several colons, e.g. "Page:Proj:Foo", a listed middle part leaves "Foo";
				// otherwise everything after the first colon is kept, giving "Proj:Foo".
				topic = topicName.substring(stringEnd + 1);
			}
			else
			{
				topic = topicName.substring(stringPos + 1);
			}
		}
		return topic;
	}

	public static String getCustomNamespaceAndTopic(HttpServletRequest request)
	{
		String customNamespace = getCustomNamespaceFromRequest(request);
		String topic = getTopicFromRequest(request);
		// Rejoins the parts as "Proj:Foo", dropping the main namespace; without a custom namespace
		// only the topic is returned.
		if ("".equals(customNamespace))
		{
			return topic;
		}
		else
		{
			return customNamespace + ':' + topic;
		}
	}

	/**
	 * Wikistyle Topic Parser. Only returns Namespace
	 * 
	 * @param topic
	 *        full topic name, may be null
	 * @return the namespace, "PAGE" if none is given
	 */
	public static String getNamespaceFromTopic(String topic)
	{
		if (topic != null && topic.indexOf(':') != -1)
		{
			// Check for valid Namespace
			return getNamespace(topic.substring(0, topic.indexOf(':')));
		}
		else
		{
			return "PAGE";
		}
	}

	/**
	 * Maps a prefix, ignoring case, to a canonical upper-case namespace; custom namespaces fold
	 * into PAGE, and anything unrecognised becomes PAGE as well. Image and category spellings are
	 * decided by Environment.
	 */
	public static String getNamespace(String namespace)
	{
		if (namespace.equalsIgnoreCase("PAGE") || WikiServlet.customNamespaceList.contains(namespace.toUpperCase()))
		{
			return "PAGE";
		}
		else if (Environment.isImage(namespace))
		{
			return "IMAGE";
		}
		else if (namespace.equalsIgnoreCase("FILE"))
		{
			return "FILE";
		}
		else if (namespace.equalsIgnoreCase("FORM"))
		{
			return "FORM";
		}
		else if (namespace.equalsIgnoreCase("FORMDATA"))
		{
			return "FORMDATA";
		}
		else if (Environment.isCategory(namespace))
		{
			return "CATEGORY";
		}
		else if (namespace.equalsIgnoreCase("TEMPLATE"))
		{
			return "TEMPLATE";
		}
		else if (namespace.equalsIgnoreCase("SPECIAL"))
		{
			return "SPECIAL";
		}
		else if (namespace.equalsIgnoreCase("DOCUMENTID"))
		{
			return "DOCUMENTID";
		}
		else
		{
			return "PAGE";
		}
	}

	/**
	 * Formates Namespace for displaying.
	 */
	public static String getFormattedNamespace(String namespace)
	{
		// Other namespaces are shown with one leading capital, e.g. "CATEGORY" becomes "Category";
		// the name must hold at least one character for substring(0, 1).
		if (WikiServlet.customNamespaceList.contains(namespace.toUpperCase()))
		{
			// custom namespaces keep their case
			return namespace;
		}
		return (namespace.substring(0, 1).toUpperCase() + namespace.substring(1).toLowerCase());
	}

	/**
	 * Wikistyle Special Parser
	 */
	public static String getSpecialFromRequest(HttpServletRequest request)
	{
		// checking for Path Information
		String special = request.getPathInfo();

		// The prefix test ignores case, and the cut relies on the fixed length of "Special:", so
		// "/special:Search/x" gives "Search"; text after a further slash is dropped.
		if ((special == null || !(special.toLowerCase().startsWith("/special:"))))
		{
			return null;
		}
		String[] tmpArray = special.split("/");
		return tmpArray[1].substring("Special:".length());
	}

	public static String getFullWikiTitle(String namespace, String customNamespace, String topic)
	{
		String fullWikiTitle;
		// Without a custom namespace the result is "Foo" or, e.g., "Category:Foo" from the
		// canonical namespace; with one, the given namespace (PAGE by default) is capitalized but
		// not canonicalized, giving "Page:Proj:Foo".
		if (StringUtils.isEmpty(customNamespace))
		{
			if (StringUtils.isEmpty(namespace))
			{
				fullWikiTitle = topic;
			}
			else
			{
				fullWikiTitle = WordUtils.capitalizeFully(getNamespace(namespace)) + ':' + topic;
			}
		}
		else
		{
			if (StringUtils.isEmpty(namespace))
			{
				namespace = "PAGE";
			}
			fullWikiTitle = WordUtils.capitalizeFully(namespace) + ':' + customNamespace + ':' + topic;
		}
		return fullWikiTitle;
	}

	public static String getFullWikiTitle(WikiPage page)
	{
		return getFullWikiTitle(page.getNamespace(), page.getCustomNamespace(), page.getTopic());
	}

	public static String getVirtualWikiUrl(HttpServletRequest request)
	{
		return WIKI_URL;
	}

	private static String getWikiLink(String topicName, String subsession, String contextPath, String tabsession)
	{
		// javascript: links are returned untouched, without session parameters.
		if (topicName.startsWith("javascript:"))
			return topicName;
		else if (topicName.indexOf('?') > -1)
		{
			// If the topic already carries a query string the session parameters join with '&';
			// otherwise they start the query with '?'.
			return contextPath + WIKI_URL + topicName + "&" + "subsession" + "=" + subsession + "&" + "tabsession" + "=" + tabsession;
		}
		else
		{
			return contextPath + WIKI_URL + topicName + "?" + "subsession" + "=" + subsession + "&" + "tabsession" + "=" + tabsession;
		}
	}

	public static String getWikiLink(String topicName, Map<String, String> params, String subsession, String contextPath, String tabsession)
	{
		String wikiLink = getWikiLink(topicName, subsession, contextPath, tabsession);
		StringBuffer sb = new StringBuffer(wikiLink);
		addParamsToWikiLink(params, sb);
		return sb.toString();

	}

	private static void addParamsToWikiLink(Map<String, String> params, StringBuffer sb)
	{
		if (params == null)
		{
			return;
		}
		if (!params.isEmpty())
		{
			// After getWikiLink the buffer holds a '?' unless the link is a javascript: one, so
			// extra parameters then join with '&'.
			if (sb.indexOf("?") > 0)
			{
				// add more parameters
				sb.append("&");
			}
			else
			{
				sb.append("?");
			}

			// Null or empty values are skipped; when the last entry is skipped the trailing
			// separator is deleted, e.g. {a=1, b=""} in that order yields "...&a=1".
			Iterator<String> it = params.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String value = params.get(key);
				if (value != null && !value.isEmpty())
				{
					// Values pass through fixEncoding and then EvitaWebHelper.encode; keys are
					// appended as given.
					value = EvitaWebHelper.encode(fixEncoding(value));
					sb.append(key + "=" + value);
					if (it.hasNext())
					{
						sb.append("&");
					}
				}
				else
				{
					if (!it.hasNext())
					{
						sb.deleteCharAt(sb.length() - 1);
					}
				}
			}
		}
	}

	public static String getWikiLink(WikiPageInfo page, WebSession session, String tabSessionId)
	{
		return getWikiLink(page.getTopicName(), session.getSubSessionName(), session.getContextPath(), tabSessionId);
	}

	public static String getDownloadLink(String document_id, int expType, WebSession session)
	{
		String exportType;
		// Export types 1 to 3 pass through; any other value, such as 0 or 7, becomes "0".
		if ((expType >= 1) && (expType <= 3))
		{
			exportType = String.valueOf(expType);
		}
		else
		{
			exportType = "0";
		}
		return session.getContextPath() + "?action=export&reusesession=1&exp=" + exportType + "&id=" + document_id +
				"&" + "subsession" + "=" + session.getSubSessionName();
	}

	/**
	 * Parses the whole multipart body into FileItem objects, with storagePath as the factory's
	 * repository directory; a body over maxsize bytes makes parseRequest throw
	 * FileUploadException. The raw iterator yields FileItem elements.
	 */
	public static Iterator processMultipartRequest(HttpServletRequest request, String storagePath, long maxsize) throws FileUploadException
	{

		// Create a factory for disk-based file items
		DiskFileItemFactory factory = new DiskFileItemFactory();

		// Set factory constraints
		factory.setRepository(new File(storagePath));

		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding("UTF-8");
		upload.setSizeMax(maxsize);

		// Parse the request
		List<FileItem> items = upload.parseRequest(request);
		return items.iterator();
	}

	public static boolean isMultipartRequest(HttpServletRequest request)
	{
		return ServletFileUpload.isMultipartContent(request);
	}

	public static String getServerUrl(HttpServletRequest request)
	{
		return request.getScheme() + "://" + request.getServerName() + ((request.getServerPort() != 80) ? (":" + request.getServerPort()) : "");
	}

	public static String cutNamespace(String topicName)
	{
		if (topicName == null)
		{
			return null;
		}
		int index = topicName.indexOf(':');
		if (index == -1)
		{
			return topicName;
		}
		// Drops everything up to the first colon, so "Page:Proj:Foo" gives "Proj:Foo".
		return topicName.substring((index + 1));
	}

	public static String extractNamespace(String topicName)
	{
		if (topicName == null)
		{
			return null;
		}
		int index = topicName.indexOf(':');
		if (index == -1)
		{
			return "PAGE";
		}
		else
		{
			// The prefix before the first colon is canonicalized by getNamespace; a name without a
			// colon is PAGE and null stays null.
			return ServletUtil.getNamespace(topicName.substring(0, index));
		}
	}

	public static boolean isValidNamespace(String namespace)
	{
		// Same names as getNamespace recognises, but here the custom namespace list is checked
		// with the name as given, not upper-cased.
		return (namespace.equalsIgnoreCase("PAGE") || Environment.isImage(namespace) || Environment.isCategory(namespace) ||
				namespace.equalsIgnoreCase("FILE") || namespace.equalsIgnoreCase("FORM") || namespace.equalsIgnoreCase("FORMDATA") ||
				namespace.equalsIgnoreCase("TEMPLATE") || namespace.equalsIgnoreCase("DOCUMENTID") || namespace.equalsIgnoreCase("SPECIAL") || WikiServlet.customNamespaceList.contains(namespace));
	}

	private static boolean isValidCustomNamespace(String namespace)
	{
		return WikiServlet.customNamespaceList.contains(namespace.toUpperCase());
	}

	public static String fixEncoding(String latin1)
	{
		// useful when ISO-8859-1 is read but UTF-8 was entered
		try
		{
			// Each Latin-1 character maps to one byte, so this recovers the raw bytes; if they
			// form valid UTF-8 they are re-read, e.g. bytes C3 BC read as Latin-1 become "ü" here.
			byte[] bytes = latin1.getBytes("ISO-8859-1");
			if (!validUTF8(bytes))
			{
				return latin1;
			}
			// Now we know that bytes are in UTF-8
			// so we read them in UTF-8
			return new String(bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{ // Impossible, throw unchecked
			log.error("Error:", e);
			// ISO-8859-1 and UTF-8 are charsets every Java platform must support, so this branch
			// is not expected to run.
			throw new IllegalStateException("No Latin1 or UTF-8: " + e.getMessage());
		}
	}

	public static boolean validUTF8(byte[] input)
	{
		// A leading UTF-8 byte order mark is skipped before scanning.
		int i = 0;
		// Check for BOM
		if (input.length >= 3 && (input[0] & 0xFF) == 0xEF
				&& (input[1] & 0xFF) == 0xBB & (input[2] & 0xFF) == 0xBF)
		{
			i = 3;
		}
		int end;
		for (int j = input.length; i < j; ++i)
		{
			// The byte is sign-extended to int, but every mask below tests only the low eight
			// bits.
			int octet = input[i];
			if ((octet & 0x80) == 0)
			{
				continue; // ASCII
			}
			// Check for UTF-8 leading byte
			if ((octet & 0xE0) == 0xC0)
			{
				// 110xxxxx starts a 2-byte sequence, 1110xxxx 3 bytes and 11110xxx 4 bytes; a
				// stray continuation byte or 11111xxx ends the check with false.
				end = i + 1;
			}
			else if ((octet & 0xF0) == 0xE0)
			{
				end = i + 2;
			}
			else if ((octet & 0xF8) == 0xF0)
			{
				end = i + 3;
			}
			else
			{
				return false;
			}

			// Each following byte must have the form 10xxxxxx; a sequence cut off at the end of
			// input, such as a lone C3 as last byte, is invalid.
			while (i < end)
			{
				i++;
				if (i > input.length - 1)
				{
					return false;
				}
				octet = input[i];
				if ((octet & 0xC0) != 0x80)
				{
					// Not a valid trailing byte
					return false;
				}
			}
		}
		return true;
	}

	public static String getDocumentImageWithLink(IInformationObject infoObject, WebSession webSession, String tabSessionId, Boolean isFulltext, String search)
	{
		String iconName = "";
		IDocument doxisDocument = null;

		// Tasks and documents get an icon name; any other object keeps an empty name, so the image
		// URL then ends at the grid folder.
		if (BluelineHelper.isTask(infoObject))
		{
			ITask task = (ITask) infoObject;
			iconName = OpenLinkHelper.getImageNameForTask(task, null);
		}
		else if (infoObject instanceof IDocument)
		{
			doxisDocument = (IDocument) infoObject;
			iconName = OpenLinkHelper.getImageNameForDocument(doxisDocument, webSession.getDMSSession().getSession(), false);
		}

		String imageUrl = webSession.getContextPath() + "/" + "images/icons2015/grid" + "/" + iconName;
		// Wiki documents link to their wiki page, titled "Ns:Title" from the client profile's
		// namespace and title descriptors unless the namespace is PAGE; a full-text search term is
		// URL-encoded as UTF-8. Any failure here is logged and falls back to the script link
		// below.
		if (doxisDocument != null && WikiUtil.isWikiDocument(webSession, doxisDocument))
		{
			try
			{
				ClientProfile clientProfile = webSession.getWikiObjects().getWikiSession().getClient();
				String namespace = infoObject.getDescriptor(clientProfile.getNameSpaceDescriptor()).getStringValues()[0];
				String title = infoObject.getDescriptor(clientProfile.getTitelDescriptor()).getStringValues()[0];
				if (!namespace.equals("PAGE"))
				{
					// prepend namespace
					title = namespace.concat(":").concat(title);
				}

				String link = webSession.getContextPath() + WIKI_URL + title + "?" + "subsession" + "=" + webSession.getSubSessionName() + "&" + "tabsession" + "=" + tabSessionId;
				if (isFulltext != null && isFulltext)
				{
					link += ("&fulltext=" + URLEncoder.encode(search, "UTF-8"));
				}
				return "<a href=\"" + StringEscapeUtils.escapeHtml4(link) + "\"><img src=\"" + StringEscapeUtils.escapeHtml4(imageUrl) + "\"></a>";
			}
			catch (Exception e)
			{
				log.error("Error:", e);
			}
		}
		String objectId = infoObject.getDocumentID().getID();
		// Other objects get a script call by object id and tab session, e.g.
		// jawtopshwin('id','tab');, whose names replaceJsMethodNames later maps to main-window
		// functions.
		String jsFunction = (BluelineHelper.isTask(infoObject) ? "jsshowtask" : "jawtopshwin");
		String jsFunctionCall = jsFunction + "('" + objectId + "','" + tabSessionId + "');";
		return "<a href=\"" + jsFunctionCall + "\"><img src=\"" + StringEscapeUtils.escapeHtml4(imageUrl) + "\"></a>";

	}

	public static String getDocidFromRequest(HttpServletRequest request)
	{
		// checking for Parameter
		return request.getParameter("docid");
	}

	public static boolean getDisambiguationFromRequest(HttpServletRequest request)
	{
		// Only presence counts, so a disambiguation parameter with any value, even empty, gives
		// true.
		return request.getParameter("disambiguation") != null;
	}

	public static String getRedirectFromRequest(HttpServletRequest request)
	{
		// checking for Parameter
		return request.getParameter("redirect");
	}

	public static String getRedirectFromFromRequest(HttpServletRequest request)
	{
		// checking for Parameter
		return request.getParameter("from");
	}

	public static boolean getInTabFromRequest(HttpServletRequest request)
	{
		// checking for Parameter
		String intab = request.getParameter("intab");
		// Only the exact value "1" opens in a tab.
		if (intab != null && intab.equals("1"))
		{
			return true;
		}
		return false;
	}

	public static boolean titleEquals(String title1, String title2)
	{
		// Lengths must match; the first character compares case-insensitively and the rest
		// exactly, except that '_' and ' ' match each other, so "foo_bar" equals "Foo bar".
		if (title1 == null || title2 == null || title1.length() != title2.length())
		{
			return false;
		}
		if (Character.toUpperCase(title1.charAt(0)) != Character.toUpperCase(title2.charAt(0)))
		{
			return false;
		}

		for (int i = 1; i < title1.length(); i++)
		{
			if ((title1.charAt(i) != title2.charAt(i)) && !(title1.charAt(i) == '_' && title2.charAt(i) == ' ') &&
					!(title1.charAt(i) == ' ' && title2.charAt(i) == '_'))
			{
				return false;
			}
		}
		return true;
	}

	public static String normalizeTopic(String namespace, String topic)
	{
		// E.g. ("category", "My_Page") gives "Category:My Page"; an unrecognised namespace becomes
		// "Page".
		return WordUtils.capitalizeFully(ServletUtil.getNamespace(namespace)) + ":" + topic.replace("_", " ");
	}

	public static String normalizeTopic(String topicName)
	{
		// "Foo" without a colon gives "Page:Foo"; only the first colon splits, so "Page:Proj:X"
		// keeps "Proj:X" as its topic.
		return normalizeTopic(ServletUtil.getNamespaceFromTopic(topicName), ServletUtil.cutNamespace(topicName));
	}

	public static boolean isExternalURL(String link)
	{
		if (!(link.startsWith("http://") || link.startsWith("https://")))
		{
			return false;
		}
		return true;
	}


	/**
	 * Escapes the brackets of all tags that are declared neither in HTML nor in MediaWiki Source.
	 * 
	 * @param text
	 *        String that has to be escaped
	 * @return Escaped String
	 */
	public static String escapeBracketsOfNonHtmlTags(String text)
	{
		// Transform Arrays to List
		List<String> mediaWikiTagList = new ArrayList<String>(strArrMediaWikiTags.length);
		// The arrays are copied into lists on each call, only for contains lookups.
		for (String mediaWikiTag : strArrMediaWikiTags)
		{
			mediaWikiTagList.add(mediaWikiTag);
		}
		List<String> htmlTagList = new ArrayList<String>(strArrHtmlTags.length);
		for (String htmlTag : strArrHtmlTags)
		{
			htmlTagList.add(htmlTag);
		}

		// Match Pattern against the text
		Matcher tagMatcher = pttOpeningTags.matcher(text);
		while (tagMatcher.find())
		{
			// Check if the tag is a MediaWiki Source Tag or a HTML Tag
			String matchElement = tagMatcher.group(2);
			// Names compare lower-cased, so <DIV> and <Nowiki> are kept.
			if (!mediaWikiTagList.contains(matchElement.toLowerCase()) && !htmlTagList.contains(matchElement.toLowerCase()))
			{
				// Every occurrence of the matched text in the whole string is replaced, e.g. "<foo
				// x=1>" becomes "&#60;foo x=1&#62;"; the matcher keeps scanning the original input
				// because text is rebound rather than the matcher reset.
				String toReplace = tagMatcher.group();
				String attributes = (tagMatcher.group(3) != null) ? tagMatcher.group(3) : "";
				if (attributes.isEmpty())
				{
					text = text.replace(toReplace, "&#60;" + matchElement + "&#62;");
				}
				else
				{
					text = text.replace(toReplace, "&#60;" + matchElement + " " + attributes + "&#62;");
				}
			}
		}

		return text;
	}
	
	public static String replaceJsMethodNames(String text){
		// Turns the placeholder names written by getDocumentImageWithLink into javascript: calls
		// on the main window; replaceAll reads the names as regular expressions, and they hold no
		// special characters.
		return text.replaceAll("jawtopshwin", "javascript:getMainWindow().showDocument").replaceAll("jsshowtask", "javascript:getMainWindow().openTaskFromGrid");
	}
}

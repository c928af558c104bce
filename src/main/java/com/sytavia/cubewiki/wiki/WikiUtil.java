package com.sytavia.cubewiki.wiki;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.provider.DoxisConverter;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.EvitaWebException;
import com.sytavia.evITAWeb.htmlControls.Control;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

/**
* WikiUtil
*/
public class WikiUtil {

	private static Logger log = Logger.getLogger("com.sytavia.cubewiki.wiki.WikiUtil");

	private static String WIKI_PAGES_CACHE =  "WikiPagesCache";
	private static String HTML_PAGES_CACHE =  "HtmlPagesCache";

	private static String LASTUPDATE4PAGES =  "LatestUpdate4Pages";

	/**
	 * Returns the wiki topic of the current document
	 *
	 * @param session
	 * @param doc
	 * @return wiki topic for the current document.
	 * @throws EvitaWebException
	 */
	public static String getWikiTopic(WebSession session, IDocument doc) throws EvitaWebException{

		// This check comes before the null-document check, so with the wiki disabled even a null
		// doc throws rather than returning "".
		if(!session.isWikiEnabled()) {
			throw new EvitaWebException(session.getLocalization().getLocaleString("WIKI_NOT_CONFIGURATED"));
		}

		// If no title value is found, the page name falls back to "Startup", while a null doc
		// returns "" before any lookup.
		String name = "Startup";
		String namespace = "";

		if (doc == null)
			return "";

		try {
			IDescriptor titelDesc = session.getWikiObjects().getWikiSession().getClient().getTitelDescriptor();
			IDescriptor customNSDesc = session.getWikiObjects().getWikiSession().getClient().getCustomNameSpaceDescriptor();
			if (titelDesc != null){
				IValueDescriptor val = doc.getDescriptor(titelDesc);
				IValueDescriptor customNSVal = doc.getDescriptor(customNSDesc);
				if (val != null) {
					String[] values = val.getStringValues();
					if ((values != null) && ( values.length > 0)) {
						// A custom namespace descriptor without values gives no prefix, as an
						// empty value does.
						if (customNSVal != null && customNSVal.getStringValues().length > 0 && !"".equals(customNSVal.getStringValues()[0])) {
							// A custom namespace prefix yields a name such as "Ns:Title"; with an
							// empty prefix only the title is used.
							name = customNSVal.getStringValues()[0] + ":" + values[0];
						} else
							name = values[0];
					}
				}
			}
			IDescriptor ns = session.getWikiObjects().getWikiSession().getClient().getNameSpaceDescriptor();
			if (ns != null){
				IValueDescriptor val = doc.getDescriptor(ns);
				if (val != null) {
					String[] values = val.getStringValues();
					if ((values != null) && ( values.length > 0))
						namespace = values[0];
				}
			}
		}
		catch (Exception e) {
			log.error("Error reading descriptor value", e);
		}

		return ServletUtil.normalizeTopic(namespace, name);
	}

	/**
	 * Makes the Controls in the vector readonly which are included in the Wiki Profile.
	 * @param controls
	 * @param session
	 * @throws EvitaWebException
	 */
	public static void makeWikiControlsReadonly (Vector<Control> controls, WebSession session) throws EvitaWebException{

		// if there are no controls --> return
		if (controls == null)
			return;

		if(!session.isWikiEnabled()) {
			return;
		}

		for (Control control : controls) {
			// Controls tied to the wiki profile's standard descriptors are disabled, so users
			// cannot edit the fields that define the page identity.
			if (isStandardDescriptor(session, control.getDescriptorId()))
				control.setEnabled(false);
		}
	}

	/**
	 * Returns true if the given descriptor is a standard descriptor of the wiki profile.
	 *
	 * @param session
	 * @param descriptorId
	 * @return <code>true</code> if the given descriptor is a standard descriptor of the Wiki-profile, else <code>false</code>.
	 * @throws EvitaWebException
	 */
	public static boolean isStandardDescriptor(WebSession session, String descriptorId) throws EvitaWebException{

		if(!session.isWikiEnabled()) {
			throw new EvitaWebException(session.getLocalization().getLocaleString("WIKI_NOT_CONFIGURATED"));
		}

		// Membership is checked by descriptor id among the keys of the standard descriptor map.
		return session.getWikiObjects().getWikiSession().getClient().getStandardDescs().containsKey(descriptorId);
	}

	/**
	 * Returns true if the given descriptor is a standard descriptor of the wiki profile.
	 *
	 * @param session
	 * @param desc
	 * @return <code>true</code> if the given descriptor is a standard descriptor of the Wiki-profile, else <code>false</code>.
	 * @throws EvitaWebException
	 */
	public static boolean isStandardDescriptor(WebSession session, IDescriptor desc) throws EvitaWebException{

		if(desc == null) {
			return false;
		}

		return isStandardDescriptor(session, desc.getId());
	}

	/**
	 * Is the document a wiki content?
	 * The check is made by checking the Title descriptor and the Namespace descriptor to be filled.
	 * If this is not valid, then the document is no wiki content.
	 *
	 * @param session
	 * @param doc
	 * @return True, if the document is a wiki content
	 */
	public static boolean isWikiDocument(WebSession session, IDocument doc) {

		String name = "";
		String namespace = "";

		if (doc == null){
			return false;
		}

		if(!session.isWikiEnabled()) {
			return false;
		}

		try {
			IDescriptor titelDesc = session.getWikiObjects().getWikiSession().getClient().getTitelDescriptor();
			if (titelDesc != null){
				IValueDescriptor val = doc.getDescriptor(titelDesc);
				if (val != null) {
					String[] values = val.getStringValues();
					if ((values != null) && ( values.length > 0)) {
						name = values[0];
					}
				}
			}
			IDescriptor ns = session.getWikiObjects().getWikiSession().getClient().getNameSpaceDescriptor();
			if (ns != null){
				IValueDescriptor val = doc.getDescriptor(ns);
				if (val != null) {
					String[] values = val.getStringValues();
					if ((values != null) && ( values.length > 0)) {
						namespace = values[0];
					}
				}
			}
		}
		catch (RuntimeException e) {
			log.error("Error reading descriptor value", e);
		}

		// Both the title and the namespace must be non-empty for the document to count as wiki
		// content.
		if(name == null) return false;
		if ("".equals(name)) return false;

		if(namespace == null) return false;
		if ("".equals(namespace)) return false;

		return true;
	}

	/**
	* Get the content type of a document.
	*
	* @param session
	* @param doc
	* @return 2 if the type descriptor value is "html", otherwise 1
	*/
	public static int getContentType(WebSession session, IDocument doc) throws EvitaWebException{

		if(!session.isWikiEnabled()) {
			throw new EvitaWebException(session.getLocalization().getLocaleString("WIKI_NOT_CONFIGURATED"));
		}

		int contentType = 1;
		IDescriptor desc = session.getWikiObjects().getWikiSession().getClient().getTypeDescriptor(session);
		if (desc != null){
			String value = DoxisConverter.getDescriptorValue(desc, doc);
			// The comparison is exact and case-sensitive; a null value or "HTML" gives 1.
			if ("html".equals(value))
				contentType = 2;
		}
		return contentType;
	}

	/**
     * check whether the specified title exist in the pagelist.
	 *
	 * @param title the title to check for.
	 * @return true if the title exists, false otherwise.
	 */
	public synchronized static boolean pageExists(String title, String pageslistId) {
		Element element = WikiCache.retrieveFromCache(WIKI_PAGES_CACHE, pageslistId);
		// The cached list is returned and changed in place, not copied; these synchronized methods
		// share one class lock, but a list handed out by getPages can be read outside it.
		List<String> pages = element != null ? (List<String>)element.getValue() : null;
		if(pages != null)
			return pages.contains(title);
		else
			return false;
	}

	/**
	 * Set the list of pages for the topics.
	 *
	 * @param pages a List of topics
	 */
	public synchronized static void setPages(List<String> pages, String pageslistId) {
		// Throws NullPointerException on a null list, but only after the list has already been
		// cached.
		WikiCache.addToCache(WIKI_PAGES_CACHE, pageslistId, pages);
		log.info("Update existing Pages. Total: "+pages.size());
	}

	/**
	 * Get the list of pages for the topics.
	 *
	 * @return a List of topics
	 */
	public synchronized static List<String> getPages(String pageslistId) {
		Element element = WikiCache.retrieveFromCache(WIKI_PAGES_CACHE, pageslistId);
		if(element != null)
			return (List<String>)element.getValue();
		else
			return null;
	}


	/**
	 * Add a new page to the set of known pages.
	 *
	 * @param title the title of the page to add.
	 */
	public synchronized static void addPage(String title, String pageslistId) {
		Element element = WikiCache.retrieveFromCache(WIKI_PAGES_CACHE, pageslistId);
		List<String> pages = null;
		if(element != null) {
			pages = (List<String>)element.getValue();
		}
		if(pages == null) {
			pages = new ArrayList<String>();
		}

		// A duplicate title is ignored, so each title appears in the list at most once.
		if (!pages.contains(title)) {
			pages.add(title);
		}
		// Stored again even when the list object is unchanged, which creates the cache entry when
		// none existed.
		WikiCache.addToCache(WIKI_PAGES_CACHE, pageslistId, pages);
	}



	/**
	 * Check whether the specified title is a html page.
	 *
	 * @param title the title to check for.
	 * @return true if the title exists, false otherwise.
	 */
	public synchronized static boolean isHtmlPage(String title, String htmlpageslistId) {
		Element element = WikiCache.retrieveFromCache(HTML_PAGES_CACHE, htmlpageslistId);
		List<String> pages = element != null ? (List<String>)element.getValue() : null;
		if(pages != null)
			return pages.contains(title);
		else
			return false;
	}

	/**
	 * Set the list of html pages for the topics.
	 *
	 * @param pages a List of topics
	 */
	public synchronized static void setHtmlPages(List<String> pages, String htmlpageslistId) {
		WikiCache.addToCache(HTML_PAGES_CACHE, htmlpageslistId, pages);
	}

	/**
	 * Add a new page to the set of known html pages.
	 *
	 * @param title the title of the page to add.
	 */
	public synchronized static void addHtmlPage(String title, String htmlPageslistId) {
		Element element = WikiCache.retrieveFromCache(HTML_PAGES_CACHE, htmlPageslistId);
		List<String> pages = null;
		if(element != null) {
			pages = (List<String>)element.getValue();
		}
		if(pages == null) {
			pages = new ArrayList<String>();
		}

		if (!pages.contains(title)) {
			pages.add(title);
		}
		WikiCache.addToCache(HTML_PAGES_CACHE, htmlPageslistId, pages);
	}


	/**
	 * Get the last update of the pages.
	 *
	 * @param idx
	 * @return The date of the last update, or null if none is cached
	 */
	public static Date getLastUpdate4Pages(String idx){
		// Unlike the page-list methods these are not synchronized; each makes a single cache call.
		Element element = WikiCache.retrieveFromCache(LASTUPDATE4PAGES, idx);
		if(element != null)
			return ((Date)element.getValue());
		else
			return null;
	}

	/**
	 * Set the last update of the pages
	 *
	 * @param date
	 */
	public static void setLastUpdate4Pages(Date date, String idx){
		WikiCache.addToCache(LASTUPDATE4PAGES, idx, date);
	}

}

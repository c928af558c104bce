package com.sytavia.cubewiki.wiki.model;

import com.sytavia.cubewiki.WikiServlet;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.util.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Modellklasse welche die Daten über eine Seite enthält.
 * 
 */

public class WikiPageInfo {
	
	/**
	 * topicName holds the full "namespace:topic" form, while topic holds the bare name; the
	 * constructors keep the two in step, but the setters do not.
	 */
	private String topicName = null;
	private String namespace = null;
	private String customNamespace = null;
	private boolean adminPage = false;
	private boolean specialPage = false;
	private String special = null;
	private boolean userPage = false;
	private String topic = null;
	private String docid = null;
	private boolean disambiguation = false;
	private String redirect = null;
	private String redirectFrom = null;
	private boolean inTab = false;
	
/** Erzeugt ein WikiPageInfo Object.
	 * @param topic Das Topic über welches alles ausgesagt wird.
	 * @param namespace Der Namespace in dem das Topic liegt.
	 */
	
	public WikiPageInfo(String topic, String namespace) {
		
		this.topic = topic;
		this.namespace = namespace;
		
		// Builds the full name from the parts, e.g. topic "Home" in namespace "PAGE" gives
		// "PAGE:Home"; a null namespace yields "null:Home".
		topicName = namespace + ":" + topic;
		// An empty custom namespace means none, so getTopic(true) returns just the topic for pages
		// built here.
		customNamespace = "";
	}

	
	/**
		 * Initialisiert die Seite aus einem String.
		 * Folgendes wird aus dem String extrahiert:
		 * <ul>
		 * <li>der {@link #namespace Namespace}</li>
		 * <li>der {@link #customNamespace Custom Namespace}</li>
		 * <li>der {@link #topic Topic}</li>
		 * </ul>
		 */
	
	public WikiPageInfo(String topic) {
		
		// The given string is taken as the full topic name; namespace, custom namespace and bare
		// topic are all derived from it, so the derivations below must read topicName, not
		// this.topic.
		topicName = topic;
		
		namespace = ServletUtil.getNamespaceFromTopic(topicName);
		// The custom namespace is parsed from the raw argument rather than topicName; both hold
		// the same value here.
		customNamespace = ServletUtil.getCustomNamespaceFromString(topic);
		// this.topic is overwritten last, after topicName has been used, so the bare topic
		// replaces nothing needed by the earlier steps.
		this.topic = ServletUtil.getTopicFromTopicName(topicName);
	}
	
	
	 /**
     * Initialisiert das WikiPageInfo Objekt mit allen Parametern 
     * aus dem HTTP Request.
     * 
     * @param req HTTP request
     */
	
	public WikiPageInfo(HttpServletRequest req) {
		
        // Each field is read from the request on its own; nothing checks that topicName agrees
        // with the separate namespace and topic values.
        setTopicName(ServletUtil.getTopicNameFromRequest(req));
        setNamespace(ServletUtil.getNamespaceFromRequest(req));
        setCustomNamespace(ServletUtil.getCustomNamespaceFromRequest(req));
        setTopic(ServletUtil.getTopicFromRequest(req));
        setDisambiguation(ServletUtil.getDisambiguationFromRequest(req));
        setDocid(ServletUtil.getDocidFromRequest(req));
        // setSpecial ignores unknown names, so special stays null and specialPage stays false
        // unless the request names a known special page.
        setSpecial(ServletUtil.getSpecialFromRequest(req));
        setRedirect(ServletUtil.getRedirectFromRequest(req));
        setRedirectFrom(ServletUtil.getRedirectFromFromRequest(req));
        setInTab(ServletUtil.getInTabFromRequest(req));
    }
	
	
	/**
	 * Liefert den Topicnamen.
	 * 
	 * @return Den Topicnamen oder <code>null</code> falls keiner gesetzt ist.
	 */
	
	public String getTopicName() {
		return topicName;

	}
	
	
	/**
	 * Ist es die Adminseite.
	 * 
	 * @return <code>true</code> falls es die adminseite ist, <code>false</code> sonst.
	 */

	public boolean isAdminPage() {
		
		return adminPage;
	}
	
	
	/**
	 * Ist es die Specialseite.
	 * 
	 * @return <code>true</code> falls es die specialseite ist, <code>false</code> sonst.
	 */
	
	public boolean isSpecialPage() {
		
		return specialPage;
	}
	
	
	/**
	 * Ist es die Userseite.
	 * 
	 * @return <code>true</code> falls es die userseite ist, <code>false</code> sonst.
	 */
	
	public boolean isUserPage() {
		
		return userPage;
	}
	
	
	/**
	 * Liefert den String, welcher festlegt welche spezial Seite es ist.
	 * 
	 * @return Die spezial Seite oder <code>null</code> falls keine gesetzt ist.
	 */
	
	public String getSpecial() {
		
		return special;
	}
	
	
	/**
	 * Liefert das Topic ohne jegliche Namespace Abs&auml;tze etc
	 * @return Das Topic als String
	 */
	
	public String getTopic() {
		
		return topic;
	}
	
	
	/**
	 * Liefert das Topic ohne Namespace falls <code>withNamespace = false</code> ist. Ansonsten
	 * wird das Topic mit einem bekannten Custom Namespace zur&uuml;ckgegeben.
	 * 
	 * @param withNamespace Mit Namespace ja oder nein.
	 * @return Das Topic als String
	 */
	
	public String getTopic(boolean withNamespace) {
		// Only a custom namespace listed in WikiServlet.customNamespaceList is prefixed; the check
		// upper-cases it, so the list must hold upper-case names, while the output keeps the
		// original case.
		if(withNamespace && customNamespace != null && WikiServlet.customNamespaceList.contains(customNamespace.toUpperCase()))
			return customNamespace + ":" + topic;
		else return topic;
	}
	
	
	/**
	 * Ist es die Blank Page
	 * @return <code>true</code> falls kein Topicname gesetzt ist und es weder Admin- noch Userseite ist.
	 */
	
	public boolean isBlankPageRequest() {
		
		// A page counts as blank only when no topic name was set at all; an empty string is not
		// null and so does not count as blank.
		return	topicName == null 
				&& adminPage == false
				&& userPage == false;
	}
	
	
	/**
	 * Liefert den Namespace.
	 * 
	 * @return Der Namespace
	 */
	
	public String getNamespace() {
		
		return namespace;
	}
	
	
	/**
	 * Liefert den Custom Namespace.
	 */
	
	public String getCustomNamespace() {
		
		return customNamespace;
	}
	
	
	// Setter 
	
	/**
	 * Setzt das Topic.
	 * 
	 * @param topic Das Topic
	 */
	
	public void setTopic(String topic) {
		
		this.topic = topic;
	}
	
	
	/**
	 * Setzt den Namespace.
	 * 
	 * @param namespace Der Namespace.
	 */
	
	public void setNamespace(String namespace) {
		
		this.namespace = namespace;
	}
	
	
	/**
	 * Setzt den Custom Namespace.
	 * 
	 * @param customNamespace Der Custom Namespace.
	 */
	
	public void setCustomNamespace(String customNamespace) {
		
		this.customNamespace = customNamespace;
	}
	
	
	/**
	 * Setzt den Topicnamen.
	 * 
	 * @param topicname Der Topicname
	 */
	
	public void setTopicName(String topicname) {
		
		topicName = topicname;
	}
	
	
	/**
	 * Markiert die Seite als Adminseite.
	 * 
	 * @param isAdminPage - <code>true</code> f&uuml;r die Adminseite, <code>false</code> sonst.
	 */
	
	public void setAdminPage(boolean isAdminPage) {
		
		adminPage = isAdminPage;
	}
	
	
	/**
	 * Markiert die Seite als Specialseite.
	 * 
	 * @param isSpecialPage - <code>true</code> f&uuml;r die Specialseite, <code>false</code> sonst.
	 */
	
	public void setSpecialPage(boolean isSpecialPage) {
		
		specialPage = isSpecialPage;
	}
	
	
	/**
	 * Markiert die Seite als Userpage.
	 * 
	 * @param isUserPage - <code>true</code> f&uuml;r die Userpage, <code>false</code> sonst.
	 */
	
	public void setUserPage(boolean isUserPage) {
		
		userPage = isUserPage;
	}
	
	
	/**
	 * Bildet einen String ab welcher festlegt welche spezial Seite es ist.
	 * Nur bekannte spezial Seiten werden &uuml;bernommen.
	 * @param special Der String welcher die Seite enth&auml;lt.
	 */
	
	public void setSpecial(String special) {
		// Unknown or null values are silently dropped and never clear an earlier special page;
		// specialPage only ever becomes true here.
		if(special != null && Environment.isSpecialPage(special)) {
			this.special = special;
			specialPage = true;
		}
	}
	
	
	/**
	 * Liefert die Docid.
	 * @return Die Docid
	 */
	
	public String getDocid() {
		return docid;
	}
	
	
	/**
	 * Setzt die DocId.
	 * 
	 * @param docid Die Id von Doxis
	 */
	
	public void setDocid(String docid) {
		this.docid = docid;
	}
	
	
	/**
	 * Liefert eine Aussage ob es sich um ein Disambiguation handelt oder nicht.
	 * 
	 * @return <code>true</code> wenn es ein Disambiguation ist, <code>false</code> sonst.
	 */
	
	public boolean isDisambiguation() {
		return disambiguation;
	}

	
	/**
	 * Setzt fest ob es sich um eine Disambiguations Seite handelt oder nicht.
	 * 
	 * @param disambiguation
	 */
	
	public void setDisambiguation(boolean disambiguation) {
		this.disambiguation = disambiguation;
	}
	
	
	/**
	 * Liefert die Redirect-Eigenschaft.
	 * 
	 * @return Die Eigenschaft. <code>null</code>, falls 
	 * nicht gesetzt.
	 */
	
	public String getRedirect() {
		return redirect;
	}
	
	
	/**
	 * Setzt die Redirect-Eigenschaft. 
	 * 
	 * @param redirect
	 */
	
	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}
	
	
	/**
	 * Liefert die Redirected-From-Eigenschaft.
	 * 
	 * @return Die Eigenschaft. <code>null</code>, falls 
	 * nicht gesetzt.
	 */
	
	public String getRedirectFrom() {
		return redirectFrom;
	}
	
	
	/**
	 * Setzt die RedirectFrom-Eigenschaft. 
	 * 
	 * @param redirectFrom
	 */
	
	public void setRedirectFrom(String redirectFrom) {
		this.redirectFrom = redirectFrom;
	}
	
	
	/**
	 * Liefert die Information, ob im TableTabs oder nicht.
	 * 
	 * @return <code>true</code>, wenn innerhalb TableTabs.
	 */
	
	public boolean isInTab() {
		return inTab;
	}
	
	
	/**
	 * Marks whether the page is rendered inside table tabs.
	 */
	public void setInTab(boolean inTab) {
		this.inTab = inTab;
	}
	
}

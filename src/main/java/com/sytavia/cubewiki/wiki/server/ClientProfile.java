/*
 * Builds, for one web session, the descriptor IDs a wiki profile needs by matching the names of
 * the descriptors in the session's descriptor profile, then checks that the required ones were
 * found. The constructor fixes the order: cacheDescriptorIds fills the ID fields,
 * validateCachedDescriptorIds sets validProfile, and only a valid profile gets its standard
 * descriptors fetched into standardDescs. The getters then serve those IDs and cached descriptors,
 * while type and language descriptors and archive classes are fetched through DoxisUtilities on
 * request.
 */
package com.sytavia.cubewiki.wiki.server;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDescriptorProfile;
import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.metaDataComponents.IArchiveClass;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.session.Session;
import com.sytavia.evITAWeb.EvitaWebException;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ClientProfile {
	private static final Logger log = Logger.getLogger(ClientProfile.class);

	private String name;
	private String attributeProfileId;
	private String titleId;
	private String namespaceId;
	private String customNamespaceId;
	private String categoriesId;
	private String aliasId;
	private String wikiformIdId;
	private String typeId;
	private String languageId;
	private String systemUser;
	private String systemPassword;
	/**
	 * Filled on the first getValidArchiveClasses call that has a session, then reused.
	 */
	private IArchiveClass[] archiveClasses = null;
	private boolean validProfile;
	private WebSession parent;

	private HashMap<String, IDescriptor> standardDescs;

	public ClientProfile(WebSession parent) {
		this.parent = parent;
		// Without wiki objects no IDs are cached and name stays null, so the validation below
		// marks the profile invalid.
		if (parent.getWikiObjects() != null) {
			this.name = parent.getDoxisServer().getName();
			IDescriptorProfile descriptorProfile = parent.getWikiObjects().getDescriptorProfile();
			if (descriptorProfile != null) {
				cacheDescriptorIds(parent, descriptorProfile);
			}
		}

		validateCachedDescriptorIds();

		// standardDescs is only created when the IDs are valid, so without them the descriptor
		// getters throw a NullPointerException; a descriptor that cannot be fetched then marks the
		// profile invalid.
		if (this.validProfile) {
			this.standardDescs = new HashMap<String, IDescriptor>();
			try {
				standardDescs.put(this.aliasId, DoxisUtilities.getDescriptor(this.aliasId, parent));
				standardDescs.put(this.namespaceId, DoxisUtilities.getDescriptor(this.namespaceId, parent));
				standardDescs.put(this.customNamespaceId, DoxisUtilities.getDescriptor(this.customNamespaceId, parent));
				standardDescs.put(this.categoriesId, DoxisUtilities.getDescriptor(this.categoriesId, parent));
				standardDescs.put(this.titleId, DoxisUtilities.getDescriptor(this.titleId, parent));
				// Fetched only with wiki forms enabled, the same condition under which
				// validateCachedDescriptorIds requires this ID.
				if (parent.getWikiObjects().isWikiFormsEnabled())
					standardDescs.put(this.wikiformIdId, DoxisUtilities.getDescriptor(this.wikiformIdId, parent));
			} catch (EvitaWebException e) {
				// One failed fetch leaves standardDescs partly filled and the profile invalid.
				log.error("", e);
				this.validProfile = false;
			}
		}

	}

	/**
	 * Sorts each descriptor into a role by its name, case-insensitively: a name matches when it
	 * equals the role word or contains it past the first character, since indexOf must be greater
	 * than zero. For example "WikiCategory" gives index 4 and becomes the category, while
	 * "CategoryList" gives index 0 and matches no role. Each name takes only the first matching
	 * branch, and a later descriptor of the same role overwrites the earlier ID.
	 */
	private void cacheDescriptorIds(WebSession parent, IDescriptorProfile descriptorProfile) {
		this.attributeProfileId = descriptorProfile.getID();
		String[] desclist = descriptorProfile.getDescriptorIDs();

		String desc_ID;
		String desc_name;

		ISession session = parent.getDMSSession().getSession();
		IDocumentServer docServer = parent.getDMSSession().getDocumentServer();
		for (int i = 0; i < desclist.length; i++) {
			desc_ID = desclist[i];
			desc_name = docServer.getDescriptor(desc_ID, session).getName();
			if ("Category".equalsIgnoreCase(desc_name) || desc_name.toLowerCase().indexOf("Category".toLowerCase()) > 0) {
				categoriesId = desc_ID;
			} else if ("Alias".equalsIgnoreCase(desc_name)
					|| desc_name.toLowerCase().indexOf("Alias".toLowerCase()) > 0) {
				aliasId = desc_ID;
			} else if ("CustomNamespace".equalsIgnoreCase(desc_name)
					|| desc_name.toLowerCase().indexOf("CustomNamespace".toLowerCase()) > 0) {
				customNamespaceId = desc_ID;
			} else if ("Namespace".equalsIgnoreCase(desc_name)
					|| desc_name.toLowerCase().indexOf("Namespace".toLowerCase()) > 0) {
				// Custom namespace must be tested first: "customnamespace" contains "namespace" at
				// index 6, so this test alone would claim it.
				namespaceId = desc_ID;
			} else if ("Title".equalsIgnoreCase(desc_name)
					|| desc_name.toLowerCase().indexOf("Title".toLowerCase()) > 0) {
				titleId = desc_ID;
			} else if ((parent.getWikiObjects().isWikiFormsEnabled() && "WikiFormId".equalsIgnoreCase(desc_name))
					|| desc_name.toLowerCase().indexOf("WikiFormId".toLowerCase()) > 0) {
				// An exact "WikiFormId" name counts only with wiki forms enabled, but a name
				// containing it past the first character counts either way.
				wikiformIdId = desc_ID;
			} else if ("Type".equalsIgnoreCase(desc_name) || desc_name.toLowerCase().indexOf("Type".toLowerCase()) > 0) {
				typeId = desc_ID;
			} else if ("Language".equalsIgnoreCase(desc_name)
					|| desc_name.toLowerCase().indexOf("Language".toLowerCase()) > 0) {
				setLanguageId(desc_ID);
			}
		}

	}

	/**
	 * Requires the category, namespace, custom namespace, title and alias IDs, plus the wiki form
	 * ID when forms are enabled, to be non-null and non-empty; type and language are optional. The
	 * count must reach 5, or 6 with forms; with forms enabled and a lower count validProfile keeps
	 * its value, which is false during construction.
	 */
	private void validateCachedDescriptorIds() {
		if (this.categoriesId == null || this.namespaceId == null || this.customNamespaceId == null
				|| this.titleId == null || this.aliasId == null
				|| (parent.getWikiObjects().isWikiFormsEnabled() && this.wikiformIdId == null)) {
			validProfile = false;
		} else {
			int valid = 0;
			if (categoriesId.length() > 0)
				valid++;
			if (namespaceId.length() > 0)
				valid++;
			if (customNamespaceId.length() > 0)
				valid++;
			if (titleId.length() > 0)
				valid++;
			if (aliasId.length() > 0)
				valid++;
			if (parent.getWikiObjects().isWikiFormsEnabled()) {
				if (wikiformIdId.length() > 0)
					valid++;
				if (valid == 6)
					validProfile = true;
			} else {
				if (valid == 5)
					validProfile = true;
				else
					validProfile = false;
			}
		}

		StringBuffer logStr = new StringBuffer(this.toString());
		logStr.append("\nisWikiFormsEnabled=[" + (parent.getWikiObjects() != null && parent.getWikiObjects().isWikiFormsEnabled()) + "]");
		logStr.append("\nvalidProfile=[" + validProfile + "]");
		log.debug(logStr.toString());
	}

	public boolean isValidWikiProfile() {
		return validProfile;
	}

	public String toString() {
		return new StringBuffer("[").append(ClientProfile.class.toString()).append(": name=\"").append(name)
				.append("\" profileId=\"").append(attributeProfileId).append("\" titleId=\"").append(titleId)
				.append("\" namespaceId=\"").append(namespaceId).append("\" categoryId=\"").append(categoriesId)
				.append("\" + aliasId=\"").append(aliasId).append("\" + customNamespace=\"").append(customNamespaceId)
				.append("\" + wikiformIdId=\"").append(wikiformIdId).append("\"").append("]").toString();
	}

	public String getName() {
		return name;
	}

	public String getAttributeProfileId() {
		return attributeProfileId;
	}

	public String getTitleId() {
		return titleId;
	}

	public String getAliasId() {
		return aliasId;
	}

	public String getNamespaceId() {
		return namespaceId;
	}

	public String getCustomNamespaceId() {
		return customNamespaceId;
	}

	public String getCategoriesId() {
		return categoriesId;
	}

	public String getWikiformIdId() {
		return wikiformIdId;
	}

	public String getTypeId() {
		return typeId;
	}

	/**
	 * A null result is not cached, so the lookup runs again next time; a null session before the
	 * first lookup returns null.
	 */
	public IArchiveClass[] getValidArchiveClasses(WebSession webSession) {
		if (archiveClasses == null && webSession != null) {
			archiveClasses = DoxisUtilities.getValidArchiveClasses(this, webSession);
		}
		return archiveClasses;
	}

	public String getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	public String getSystemPasswort() {
		return systemPassword;
	}

	public void setSystemPassword(String systemPasswort) {
		this.systemPassword = systemPasswort;
	}

	/**
	 * Comes from the parent's wiki objects, not from the stored system user and password.
	 */
	public Session getSystemSession() {
		return parent.getWikiObjects().getWikiSession();
	}

	public void setSystemSession(Session systemSession) {

	}

	public String getSubsessionName() {
		return parent.getSubSessionName();
	}

	/**
	 * Looked up by the cached ID; null if that descriptor was never fetched, as for the wiki form
	 * descriptor with forms disabled.
	 */
	public IDescriptor getTitelDescriptor() {
		return standardDescs.get(titleId);
	}

	public IDescriptor getNameSpaceDescriptor() {
		return standardDescs.get(namespaceId);
	}

	public IDescriptor getCustomNameSpaceDescriptor() {
		return standardDescs.get(customNamespaceId);
	}

	public IDescriptor getAliasDescriptor() {
		return standardDescs.get(aliasId);
	}

	public IDescriptor getCategoryDescriptor() {
		return standardDescs.get(categoriesId);
	}

	public IDescriptor getWikiformIdDescriptor() {
		return standardDescs.get(wikiformIdId);
	}

	/**
	 * Fetched on every call, unlike the standard descriptors; null means the profile had no type
	 * descriptor.
	 */
	public IDescriptor getTypeDescriptor(WebSession webSession) throws EvitaWebException {
		if (typeId != null) {
			return DoxisUtilities.getDescriptor(typeId, webSession);
		} else {
			return null;
		}
	}

	public IDescriptor getLanguageDescriptor(WebSession webSession) throws EvitaWebException {
		if (languageId != null) {
			return DoxisUtilities.getDescriptor(languageId, webSession);
		} else {
			return null;
		}
	}

	/**
	 * Returns the live map, so changes made by callers reach every descriptor getter.
	 */
	public HashMap<String, IDescriptor> getStandardDescs() {
		return standardDescs;
	}

	public String getLanguageId() {
		return languageId;
	}

	public void setLanguageId(String languageId) {
		this.languageId = languageId;
	}

}

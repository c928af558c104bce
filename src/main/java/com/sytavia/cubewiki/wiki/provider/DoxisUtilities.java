/*
 * Static helpers that connect the wiki model (pages, files, images) with the document server,
 * covering descriptor lookup, document search, archiving and reading stored content back.
 * Archiving follows one sequence: createDocument or getNewDocumentVersion, a descriptor map built
 * from the wiki object, value replacement on the document, a representation, the archive call,
 * then the global scripting hook and usually the most-recently-used list. Searches are limited to
 * the database names from getQueryDatabases, which come from the archive classes valid for the
 * session's client profile and the databases where the user holds right 4L. No mutable state is
 * kept apart from the logger; everything comes from the WebSession passed in.
 */
package com.sytavia.cubewiki.wiki.provider;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDatabase;
import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentHitList;
import com.sytavia.blueline.IDocumentImportFilter;
import com.sytavia.blueline.IDocumentPart;
import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IFDE;
import com.sytavia.blueline.IFileFDE;
import com.sytavia.blueline.ILongValue;
import com.sytavia.blueline.IQueryExpression;
import com.sytavia.blueline.IQueryParameter;
import com.sytavia.blueline.IQueryValueDescriptor;
import com.sytavia.blueline.IRepresentation;
import com.sytavia.blueline.ISerClassFactory;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IStringValue;
import com.sytavia.blueline.IValue;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.blueline.metaDataComponents.IArchiveClass;
import com.sytavia.blueline.metaDataComponents.IQuickSearchDefinition;
import com.sytavia.blueline.metaDataComponents.IQuickSearchShortcutDefinition;
import com.sytavia.blueline.security.ISecurityManager;
import com.sytavia.cube.client.objects.SettingsView;
import com.sytavia.cube.server.common.CommonServiceImpl;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.client.text.MessageFormat;
import com.sytavia.cubewiki.wiki.WikiUtil;
import com.sytavia.cubewiki.wiki.model.WikiFile;
import com.sytavia.cubewiki.wiki.model.WikiImage;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.server.ClientProfile;
import com.sytavia.cubewiki.wiki.session.Session;
import com.sytavia.evITAWeb.EvitaWebException;
import com.sytavia.evITAWeb.components.archive.objects.dms.FullTextIndexing;
import com.sytavia.evITAWeb.framework.BluelineHelper;
import com.sytavia.evITAWeb.framework.DescriptorFormatHelper;
import com.sytavia.evITAWeb.framework.EvitaWebHelper;
import com.sytavia.evITAWeb.framework.favorites.FavoriteHelper;
import com.sytavia.evITAWeb.scripting.global.GlobalScripting;
import com.sytavia.evITAWeb.search.Query;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DoxisUtilities {
	
	private static final Logger log = Logger.getLogger(DoxisUtilities.class);

	/**
	 * All members are static, and the private constructor keeps the class from being instantiated.
	 */
	private DoxisUtilities() {
		super();
	}
	
	/**
	 * Never returns null: an id unknown to the normal lookup is retried as an internal descriptor,
	 * and a miss in both throws with the localized "exception.nodescriptor" text, which has the id
	 * filled in.
	 */
	public static IDescriptor getDescriptor(final String descriptorId, final WebSession webSession) throws EvitaWebException {
		ISession session = webSession.getDMSSession().getSession();
		IDocumentServer server = webSession.getDMSSession().getDocumentServer();
		IDescriptor descriptor = server.getDescriptor(descriptorId, session);

		// The normal descriptor lookup comes first and the internal descriptor lookup is only the
		// fallback.
		if (descriptor == null) {
			descriptor = server.getInternalDescriptor(session, descriptorId);
			if (descriptor != null) {
				return descriptor;
			}
			throw new EvitaWebException(MessageFormat.format(webSession.getLocalization().getLocaleString("exception.nodescriptor"), new Object[] { descriptorId }));
		}
		return descriptor;
	}

	/**
	 * Filters the query hits again by exact, case-sensitive equality between documentName and any
	 * value of the profile's title descriptor, and returns the first match in hit-list order. For
	 * example, hits titled "home" and "Home" with documentName "Home" yield the second one.
	 * Returns null when nothing matches.
	 */
	private static IDocument getDocumentFromHitList(final String documentName, final IDocumentHitList hitList, final WebSession webSession) throws EvitaWebException {
		IDescriptor titleDescriptor = getDescriptor(webSession.getWikiObjects().getWikiSession().getClient().getTitleId(), webSession);
		for (IDocument document : hitList.getDocumentObjects()) {
			if (document != null && titleDescriptor != null && document.getDescriptor(titleDescriptor) != null) {
				for (String value : document.getDescriptor(titleDescriptor).getStringValues()) {
					if (documentName.equals(value)) {
						return document;
					}
				}
			}
		}
		log.debug("no document found!");
		return null;
	}
	
	/**
	 * Turns the standard fields of a page into descriptor values using the descriptors of the
	 * client profile. A field is skipped when it is unset or when the profile has no descriptor
	 * for it. A page with topic "Start" and namespace "MAIN" and nothing else gives a map with two
	 * entries.
	 */
	private static Map<IDescriptor, String[]> createMapWithStandardWikiDescriptors(final WebSession webSession, final WikiPage wikiEntry) throws EvitaWebException {
		Map<IDescriptor, String[]> descriptorsMap = new HashMap<IDescriptor, String[]>();
		Session session = webSession.getWikiObjects().getWikiSession();

		// Topic, namespace and custom namespace are only checked for null, so an empty string is
		// still written. Categories, alias and wikiform id must also be non-empty.
		if (wikiEntry.getTopic() != null) {
			IDescriptor descriptor = session.getClient().getTitelDescriptor();
			if (descriptor != null) {
				descriptorsMap.put(descriptor, new String[] { wikiEntry.getTopic() });
			}
		}
		if (wikiEntry.getNamespace() != null) {
			IDescriptor descriptor = session.getClient().getNameSpaceDescriptor();
			if (descriptor != null) {
				descriptorsMap.put(descriptor, new String[] { wikiEntry.getNamespace() });
			}
		}
		if (wikiEntry.getCustomNamespace() != null) {
			IDescriptor descriptor = session.getClient().getCustomNameSpaceDescriptor();
			if (descriptor != null) {
				descriptorsMap.put(descriptor, new String[] { wikiEntry.getCustomNamespace() });
			}
		}
		if (wikiEntry.getCategories() != null && !wikiEntry.getCategories().isEmpty()) {
			IDescriptor descriptor = session.getClient().getCategoryDescriptor();
			if (descriptor != null) {
				descriptorsMap.put(descriptor, wikiEntry.getCategories().toArray(new String[wikiEntry.getCategories().size()]));
			}
		}
		if (wikiEntry.getAlias() != null && !wikiEntry.getAlias().isEmpty()) {
			IDescriptor descriptor = session.getClient().getAliasDescriptor();
			if (descriptor != null) {
				descriptorsMap.put(descriptor, wikiEntry.getAlias().toArray(new String[wikiEntry.getAlias().size()]));
			}
		}
		if (wikiEntry.getWikiformId() != null && !wikiEntry.getWikiformId().isEmpty()) {
			IDescriptor descriptor = session.getClient().getWikiformIdDescriptor();
			if (descriptor != null) {
				descriptorsMap.put(descriptor, new String[] { wikiEntry.getWikiformId() });
			}
		}
		// HTML pages are marked by writing the literal value "html" into the profile's type
		// descriptor; plain pages get no type entry.
		if (wikiEntry.isHtmlContent()) {
			IDescriptor descriptor = session.getClient().getTypeDescriptor(webSession);
			if (descriptor != null) {
				descriptorsMap.put(descriptor, new String[] { "html" });
			}
		}

		return descriptorsMap;
	}
	
	/**
	 * Adds the page's free attributes on top of the standard map, resolving each attribute key as
	 * a descriptor name. Keys with no matching descriptor are dropped silently. Because these puts
	 * run after the standard ones, an attribute naming the same descriptor as a standard field
	 * replaces that field's value.
	 */
	private static Map<IDescriptor, String[]> createMapWithWikiDescriptors(final WebSession webSession, final WikiPage wikiEntry) throws EvitaWebException {
		Map<IDescriptor, String[]> descriptorsMap = createMapWithStandardWikiDescriptors(webSession, wikiEntry);

		for (Entry<String, Object> entry : wikiEntry.getAttributes().entrySet()) {
			String descriptorName = entry.getKey();
			IDescriptor descriptor = webSession.getDMSSession().getDocumentServer().getDescriptorForName(webSession.getDMSSession().getSession(), descriptorName);
			if (descriptor != null) {
				// A String value is wrapped into a one-element array, and any other value is cast
				// to String[], so an attribute of another type throws ClassCastException.
				if (entry.getValue() instanceof String) {
					descriptorsMap.put(descriptor, new String[] { entry.getValue().toString() });
				} else {
					descriptorsMap.put(descriptor, (String[])entry.getValue());
				}
			}
		}

		return descriptorsMap;
	}
	
	/**
	 * Images carry only two wiki fields, the destination file name as title and the namespace
	 * "IMAGE", so only those standard descriptors are set.
	 */
	public static Map<IDescriptor, String[]> createMapWithWikiDescriptors(final WikiImage wikiImage, final WebSession webSession) throws EvitaWebException {
		WikiPage wikiPage = new WikiPage();
		wikiPage.setTopic(wikiImage.getDestFileName());
		wikiPage.setNamespace("IMAGE");
		return createMapWithStandardWikiDescriptors(webSession, wikiPage);
	}
	
	/**
	 * Files are mapped the same way as images, with the destination file name as title and the
	 * namespace "FILE".
	 */
	public static Map<IDescriptor, String[]> createMapWithWikiDescriptors(final WikiFile wikiFile, final WebSession webSession) throws EvitaWebException {
		WikiPage wikiPage = new WikiPage();
		wikiPage.setTopic(wikiFile.getDestFileName());
		wikiPage.setNamespace("FILE");
		return createMapWithStandardWikiDescriptors(webSession, wikiPage);
	}

	/**
	 * Scans the representations in index order and returns the first whose description equals
	 * format exactly. It throws instead of returning null, so every reader built on it fails with
	 * "exception.norepresentation" when the format is absent.
	 */
	private static IRepresentation getWikiRepresentation(final IDocument document, final String format, final WebSession webSession) throws EvitaWebException {
		for (int i = 0; i < document.getRepresentationCount(); i++) {
			IRepresentation representation = document.getRepresentation(i);
			if (representation.getDescription().equals(format)) {
				return representation;
			}
		}
		throw new EvitaWebException(webSession.getLocalization().getLocaleString("exception.norepresentation"));
	}

	/**
	 * Decodes with the platform default charset, the same one the text archive path uses through
	 * getBytes(), so text round-trips only while the default charset stays the same.
	 */
	public static String getWikiDocumentPart(final IDocument document, final String format, final WebSession webSession) throws EvitaWebException {
		return new String(getRawWikiDocumentPart(document, format, webSession));
	}

	public static byte[] getRawWikiDocumentPart(final IDocument document, final String format, final WebSession webSession) throws EvitaWebException {
		IDocumentPart part = getIDocumentPart(document, format, webSession);
		return part.getRawData();
	}
	
	/**
	 * Only part 0 of the representation is returned. File and image archiving can add several
	 * parts, and any after the first are not reachable through this method.
	 */
	public static IDocumentPart getIDocumentPart(final IDocument document, final String format, final WebSession webSession) throws EvitaWebException {
		IRepresentation rep = getWikiRepresentation(document, format, webSession);
		return rep.getPartDocument(0);
	}
	
	/**
	 * Returns null both when there is no part and when the part's FDE is of a type other than a
	 * file FDE. Callers therefore see null for any representation that is not file-backed.
	 */
	public static IFileFDE getDocumentIFileFDE(final IDocument document, final String format, final WebSession webSession) throws EvitaWebException {
		IDocumentPart part = getIDocumentPart(document, format, webSession);
		if (part == null) {
			return null;
		}
		IFDE fde = part.getFDE();

		// 3 = file FDE
		if (fde.getFDEType() == 3) {
			return (IFileFDE) fde;
		}
		return null;
	}
	
	public static String getDocumentFileName(final IDocument document, final String format, final WebSession webSession) throws EvitaWebException {
		IFileFDE fileFDE = getDocumentIFileFDE(document, format, webSession);
		
		// A null file FDE gives a null name rather than an exception.
		return (fileFDE != null) ? fileFDE.getLongFileName() : null;
	}
	
	/**
	 * Returns 0 both for a representation without a file FDE and for an empty file, so callers
	 * cannot tell the two apart.
	 */
	public static long getDocumentFileSize(final IDocument document, final String format, final WebSession webSession) throws EvitaWebException {
		IFileFDE fileFDE = getDocumentIFileFDE(document, format, webSession);
		return (fileFDE != null) ? fileFDE.getFileSize() : 0;
	}
	
	/**
	 * The document id takes precedence, and databaseId is used only for that lookup. When the id
	 * is null or empty, or no document comes back for it, the page is found by title search with
	 * the given namespace and custom namespace.
	 */
	public static IDocument getDocumentFromIdOrSearchTerm(final WebSession webSession, final String databaseId, final String documentId, final String title, final String namespace, final String customNamespace) throws EvitaWebException {

		IDocument document = null;

		if (documentId != null && !documentId.isEmpty()) {
			document = BluelineHelper.getDocument(webSession, databaseId, documentId);
		}
		if (document == null) {
			document = searchDocument(title, namespace, customNamespace, webSession);
		}

		return document;
	}
	
	/**
	 * Returns the first hit whose title matches documentName exactly, or null when the query has
	 * no hits or none matches exactly.
	 */
	public static IDocument searchDocument(final String documentName, final String nameSpace, final String customNameSpace, final WebSession webSession) throws EvitaWebException {
		IDocumentHitList hitList = getDocumentHitList(documentName, nameSpace, customNameSpace, webSession);
		if (hitList != null && hitList.getDocumentObjects().length > 0) {
			log.debug("HIT COUNT: " + hitList.getDocumentObjects().length);

			IDocument document = getDocumentFromHitList(documentName, hitList, webSession);
			if (document != null) {
				return document;
			}
		}
		log.debug("Document " + documentName + " does not exist!");
		return null;
	}
	
	/**
	 * Builds and runs the title query over the query databases for dates from the epoch to now. A
	 * title query is always added. A namespace condition is added only when nameSpace is non-null.
	 * For the custom namespace, either its value is required or the descriptor must be empty. For
	 * example, title "Start", namespace "MAIN" and no custom namespace query for custom namespace
	 * IS NULL, namespace MAIN and title Start. The query runs on the wiki session's server
	 * session.
	 */
	private static IDocumentHitList getDocumentHitList(final String documentName, final String nameSpace, final String customNameSpace, final WebSession webSession) throws EvitaWebException {
		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		ISerClassFactory classFactory = webSession.getDMSSession().getDocumentServer().getClassFactory();
		Session session = webSession.getWikiObjects().getWikiSession();
		IQueryParameter queryParameter = null;
		IDescriptor titleDescriptor = null;
		IDescriptor nameSpaceDescriptor = null;
		IDescriptor customNamespaceDescriptor = null;
		ClientProfile clientProfile = session.getClient();

		String[] dbs = getQueryDatabases(webSession);

		// Each descriptor is taken from the profile first and resolved by its configured id only
		// when the profile holds none. A missing profile leaves all three null, and
		// getValueDescriptor then yields null.
		if(clientProfile != null) {
			titleDescriptor = clientProfile.getTitelDescriptor();
			if(titleDescriptor == null) {
				titleDescriptor = getDescriptor(clientProfile.getTitleId(), webSession);
			}
			// The namespace descriptor is resolved only when a namespace is asked for. The custom
			// namespace descriptor is always resolved, because one of the two branches below needs
			// it.
			if(nameSpace != null) {
				nameSpaceDescriptor = clientProfile.getNameSpaceDescriptor();
				if(nameSpaceDescriptor == null) {
					nameSpaceDescriptor = getDescriptor(clientProfile.getNamespaceId(), webSession);
				}
			}
			customNamespaceDescriptor = clientProfile.getCustomNameSpaceDescriptor();
			if(customNamespaceDescriptor == null) {
				customNamespaceDescriptor = getDescriptor(clientProfile.getCustomNamespaceId(), webSession);
			}
		}
		IValueDescriptor titleValueDescriptor = getValueDescriptor(titleDescriptor, new String[] { documentName }, webSession);

		// With a custom namespace, results are restricted to that value. Without one, the IS NULL
		// expression keeps pages that have a custom namespace out of plain namespace searches.
		if(customNameSpace != null && !customNameSpace.isEmpty()) {
			queryParameter =
					classFactory.getQueryParameterInstance(dbs, new Date(0), new Date());
			IValueDescriptor customNameSpaceValueDescriptor = getValueDescriptor(customNamespaceDescriptor, new String[] { customNameSpace }, webSession);
			queryParameter.addValueDescriptor(customNameSpaceValueDescriptor);
		} else {
			IQueryExpression expressionInstance = null;
			if (customNamespaceDescriptor != null) {				
				// The descriptor's display string for the session is used as the field name in the
				// expression text.
				expressionInstance = classFactory.getExpressionInstance(customNamespaceDescriptor.getDisplayString(webSession.getDMSSession().getSession()) + " IS NULL");
			}
			queryParameter = classFactory.getQueryParameterInstance(dbs, expressionInstance, new Date(0), new Date());
		}

		if (queryParameter != null) {
			if(nameSpace != null) {
				IValueDescriptor nameSpaceValueDescriptor = getValueDescriptor(nameSpaceDescriptor, new String[] { nameSpace }, webSession);
				queryParameter.addValueDescriptor(nameSpaceValueDescriptor);
			}
			queryParameter.addValueDescriptor(titleValueDescriptor);
			// Retention state 1 is the same setting searchDocumentsByDescriptor uses.
			queryParameter.setRetentionState(1);
			log.debug("SQL QUERY:" + BluelineHelper.getSednaQuery(null, queryParameter));
			return documentServer.query(queryParameter, session.getServerSession());
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null for a null id or session, and also for a document whose archive class the
	 * validator rejects for the client profile. It throws when the id is unknown, and it throws
	 * when both title and namespace are blank (null, empty or whitespace). One blank value alone
	 * is accepted, so title "Home" with an empty namespace yields an info with an empty namespace.
	 */
	public static WikiPageInfo getDocumentInfo(final String documentId, final WebSession webSession) throws EvitaWebException {
		if ((documentId == null) || (webSession == null)) {
			return null;
		}
		Session session = webSession.getWikiObjects().getWikiSession();

		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();

		IDocument document = documentServer.getDocument4ID(documentId, webSession.getDMSSession().getSession());
		if (document == null) {
			throw new EvitaWebException(MessageFormat.format(webSession.getLocalization().getLocaleString("exception.document.notfound"), new Object[] { documentId }));
		}

		if (!DoxisValidator.isValidClass(document.getArchiveClass(), session.getClient())) {
			return null;
		}

		String title = DoxisConverter.getDescriptorValue(getDescriptor(session.getClient().getTitleId(), webSession), document);
		String namespace = DoxisConverter.getDescriptorValue(getDescriptor(session.getClient().getNamespaceId(), webSession), document);

		if (StringUtils.isBlank(title) && StringUtils.isBlank(namespace)) {
			throw new EvitaWebException(webSession.getLocalization().getLocaleString("exception.document.valid"));
		} else {						
			return new WikiPageInfo(title, namespace);
		}
	}
	
	/**
	 * Queries all query databases from the epoch to now for documents whose category descriptor
	 * equals categoryName. It returns the raw hit array without filtering again by exact value,
	 * and it returns null when the server gives no hit list.
	 */
	public static IDocument[] getDocumentListByCategory(final String categoryName, final WebSession webSession) throws EvitaWebException {
		Session session = webSession.getWikiObjects().getWikiSession();
		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		ISerClassFactory classFactory = webSession.getDMSSession().getDocumentServer().getClassFactory();
		ClientProfile clientProfile = session.getClient();
		String[] dbs = getQueryDatabases(webSession);
		IQueryParameter queryParameter = classFactory.getQueryParameterInstance(dbs, new Date(0), new Date());
		IDescriptor categoryDescriptor = getDescriptor(clientProfile.getCategoriesId(), webSession);
		IValueDescriptor categoryValueDescriptor = getValueDescriptor(categoryDescriptor, new String[] { categoryName }, webSession);
		queryParameter.addValueDescriptor(categoryValueDescriptor);
		IDocumentHitList hitList = documentServer.query(queryParameter, webSession.getDMSSession().getSession());
		if (hitList == null) {
			return null;
		} else {
			return hitList.getDocumentObjects();
		}
	}
	
	/**
	 * Finds pages in the "CATEGORY" namespace that list the given category among their categories,
	 * and returns their titles in hit order. The result is an empty list when there are no hits
	 * and null when the server returns no hit list.
	 */
	public static List<String> getCategoriesForCategory(final String category, final WebSession webSession) throws EvitaWebException {
		List<String> categories = new LinkedList<String>();

		Session session = webSession.getWikiObjects().getWikiSession();
		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		ISerClassFactory classFactory = webSession.getDMSSession().getDocumentServer().getClassFactory();
		ClientProfile clientProfile = session.getClient();
		String[] dbs = getQueryDatabases(webSession);
		IQueryParameter queryParameter = classFactory.getQueryParameterInstance(dbs, new Date(0), new Date());
		IDescriptor categoryDescriptor = getDescriptor(clientProfile.getCategoriesId(), webSession);
		IDescriptor nameSpaceDescriptor = getDescriptor(clientProfile.getNamespaceId(), webSession);
		IValueDescriptor categoryValueDescriptor = getValueDescriptor(categoryDescriptor, new String[] { category }, webSession);
		IValueDescriptor categoryNamespaceValueDescriptor = getValueDescriptor(nameSpaceDescriptor, new String[] { "CATEGORY" }, webSession);

		queryParameter.addValueDescriptor(categoryValueDescriptor);
		queryParameter.addValueDescriptor(categoryNamespaceValueDescriptor);

		IDocumentHitList hitList = documentServer.query(queryParameter, webSession.getDMSSession().getSession());

		if (hitList == null) {
			return null;
		} else {
			for (IDocument document : hitList.getDocuments()) {
				// The title is read with the profile's title descriptor object, not with the
				// descriptor resolved by id as in the queries above.
				categories.add(DoxisConverter.getDescriptorValue(clientProfile.getTitelDescriptor(), document));
			}
			return categories;
		}
	}
	
	/**
	 * Null inputs and a missing hit list both give null; otherwise the server's version search for
	 * the document is returned as-is.
	 */
	public static IDocument[] getAllVersions(IDocument document, final WebSession webSession) {
		if ((document == null) || (webSession == null)) {
			return null;
		}
		IDocumentHitList hitList = webSession.getDMSSession().getDocumentServer().searchAllVersions(document, webSession.getDMSSession().getSession());

		if (hitList != null) {
			return hitList.getDocumentObjects();
		}
		return null;
	}
	
	/**
	 * Archives a new page and returns its document id, or null when the page's archive class id is
	 * unknown. Descriptors and the text representation must be on the document before
	 * archiveDocument is called. The scripting hook and the recently-used list run afterwards, so
	 * they see the archived document. The text is encoded with the platform default charset, which
	 * getWikiDocumentPart decodes with.
	 */
	public static String archive(final WikiPage wikiEntry, final WebSession webSession) throws EvitaWebException {
		String id = null;
		Session session = webSession.getWikiObjects().getWikiSession();
		IArchiveClass archiveClass = webSession.getDMSSession().getDocumentServer().getArchiveClass(wikiEntry.getArchiveClassId(), webSession.getDMSSession().getSession());

		if (archiveClass == null) {
			return null;
		}
		IDocument document = createDocument(archiveClass, webSession);
		// daten alle eintragen
		Map<IDescriptor, String[]> descriptorsMap = createMapWithWikiDescriptors(webSession,wikiEntry);
		addWikiValueDescriptorsToDocument(document, descriptorsMap, webSession, null);
		addWikiRepresentationToDocument(document, wikiEntry.getText().getBytes(), webSession, archiveClass);
		
		document.setVersionComment(wikiEntry.getVersionComment());

		// The page's release status is passed through. The file and image paths call the overload
		// without one.
		session.getServer().getDocumentServer().archiveDocument(document, webSession.getDMSSession().getSession(), true, wikiEntry.getReleaseStatus());

		callGlobalScripting(webSession, document);
		FavoriteHelper.addDocument2MRUList(webSession, document);

		id = (document != null && document.getDocumentID() != null) ? document.getDocumentID().getID() : id;
		return id;
	}
	
	/**
	 * Runs exactly the steps of archive, so a form-data page gets the same descriptors, text
	 * representation, release status handling, hook call and recently-used entry as an ordinary
	 * page.
	 */
	public static String archiveFormdata(final WikiPage wikiEntry, final WebSession webSession) throws EvitaWebException {
		String id = null;
		Session session = webSession.getWikiObjects().getWikiSession();
		IArchiveClass archiveClass = webSession.getDMSSession().getDocumentServer().getArchiveClass(wikiEntry.getArchiveClassId(), webSession.getDMSSession().getSession());

		if (archiveClass == null) {
			return null;
		}
		IDocument document = createDocument(archiveClass, webSession);
		// daten alle eintragen
		Map<IDescriptor, String[]> descriptorsMap = createMapWithWikiDescriptors(webSession,wikiEntry);
		addWikiValueDescriptorsToDocument(document, descriptorsMap, webSession, null);
		addWikiRepresentationToDocument(document, wikiEntry.getText().getBytes(), webSession, archiveClass);

		document.setVersionComment(wikiEntry.getVersionComment());

		session.getServer().getDocumentServer().archiveDocument(document, webSession.getDMSSession().getSession(), true, wikiEntry.getReleaseStatus());

		callGlobalScripting(webSession, document);
		FavoriteHelper.addDocument2MRUList(webSession, document);

		id = (document != null && document.getDocumentID() != null) ? document.getDocumentID().getID() : id;
		return id;
	}
	
	/**
	 * The scripting hook is optional: when the session has no global scripting object the call
	 * does nothing.
	 */
	private static void callGlobalScripting(final WebSession webSession, final IDocument document) throws EvitaWebException {
		GlobalScripting globalScripting = webSession.getGlobalScripting();
		if (globalScripting != null) {
			globalScripting.onWikiDocumentArchived(document);
		}
	}
	
	/**
	 * Archives an uploaded file as a new document and returns the document itself rather than its
	 * id, or null for an unknown archive class. Only the title (destination file name) and the
	 * namespace "FILE" are written as descriptors. The content is read from the local path in
	 * wikiFile.getUrl().
	 */
	public static IDocument archiveFile(final WikiFile wikiFile, final WebSession webSession) throws EvitaWebException {		
		Session session = webSession.getWikiObjects().getWikiSession();
		IArchiveClass archiveClass = webSession.getDMSSession().getDocumentServer().getArchiveClass(wikiFile.getArchiveClassId(), webSession.getDMSSession().getSession());

		if (archiveClass == null) {
			return null;
		}
		
		IDocument document = createDocument(archiveClass, webSession);

		// daten alle eintragen
		Map<IDescriptor, String[]> descriptorsMap = createMapWithWikiDescriptors(wikiFile,webSession);
		addWikiValueDescriptorsToDocument(document, descriptorsMap, webSession, null);
		addWikiRepresentationToDocument(wikiFile, document, webSession, archiveClass);
		document.setVersionComment(wikiFile.getVersionComment());

		session.getServer().getDocumentServer().archiveDocument(document, webSession.getDMSSession().getSession(), true);

		callGlobalScripting(webSession, document);
		FavoriteHelper.addDocument2MRUList(webSession, document);

		return document;
	}
	
	/**
	 * Same sequence as archiveFile, with the namespace "IMAGE" and the content read from the
	 * image's local path.
	 */
	public static IDocument archiveImage(final WikiImage wikiImage, final WebSession webSession) throws EvitaWebException {		
		Session session = webSession.getWikiObjects().getWikiSession();
		IArchiveClass archiveClass = webSession.getDMSSession().getDocumentServer().getArchiveClass(wikiImage.getArchiveClassId(), webSession.getDMSSession().getSession());

		if (archiveClass == null) {
			return null;
		}
		IDocument document = createDocument(archiveClass, webSession);
		// daten alle eintragen
		Map<IDescriptor, String[]> descriptorsMap = createMapWithWikiDescriptors(wikiImage,webSession);
		addWikiValueDescriptorsToDocument(document, descriptorsMap, webSession, null);
		addWikiRepresentationToDocument(wikiImage, document, webSession, archiveClass);
		document.setVersionComment(wikiImage.getVersionComment());

		session.getServer().getDocumentServer().archiveDocument(document, webSession.getDMSSession().getSession(), true);

		callGlobalScripting(webSession, document);
		FavoriteHelper.addDocument2MRUList(webSession, document);

		return document;
	}
	
	/**
	 * Creates the next version of wikiFile.getDocument(). It returns null when the archive class
	 * is unknown or there is no previous document, and the class is checked first. Old descriptor
	 * values other than title, namespace and categories are copied across, then title and
	 * namespace are written from the file. The document date is set to now.
	 */
	public static String archiveNewFileVersion(final WikiFile wikiFile, final WebSession webSession) throws EvitaWebException {
		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		IArchiveClass archiveClass = documentServer.getArchiveClass(wikiFile.getArchiveClassId(), webSession.getDMSSession().getSession());

		if (archiveClass == null) {
			return null;
		}
		IDocument oldDocument = wikiFile.getDocument();
		if (oldDocument == null) {
			return null;
		}
		IDocument newDocument = documentServer.getNewDocumentVersion(oldDocument, webSession.getDMSSession().getSession());

		addDescriptorsToDocument(webSession, oldDocument, newDocument);

		// daten alle eintragen
		Map<IDescriptor, String[]> descriptorsMap = createMapWithWikiDescriptors(wikiFile,webSession);
		addWikiValueDescriptorsToDocument(newDocument, descriptorsMap, webSession, null);
		addWikiRepresentationToDocument(wikiFile, newDocument, webSession, archiveClass);

		newDocument.setVersionComment(wikiFile.getVersionComment());
		newDocument.setDocumentDate(new Date());

		webSession.getDMSSession().getDocumentServer().archiveDocument(newDocument, webSession.getDMSSession().getSession(), true);

		String id = newDocument.getDocumentID().getID();
		// The scripting hook receives a copy reloaded by the new id, while the recently-used list
		// gets the in-memory version.
		callGlobalScripting(webSession, documentServer.getDocument4ID(id, webSession.getDMSSession().getSession()));
		FavoriteHelper.addDocument2MRUList(webSession, newDocument);

		return id;
	}
	
	/**
	 * Image counterpart of archiveNewFileVersion, following the same order of steps and the same
	 * null returns.
	 */
	public static String archiveNewImageVersion(final WikiImage wikiImage, final WebSession webSession) throws EvitaWebException {

		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		IArchiveClass archiveClass = documentServer.getArchiveClass(wikiImage.getArchiveClassId(), webSession.getDMSSession().getSession());

		if (archiveClass == null) {
			return null;
		}
		IDocument oldDocument = wikiImage.getDocument();
		if (oldDocument == null) {
			return null;
		}
		IDocument newDocument = documentServer.getNewDocumentVersion(oldDocument, webSession.getDMSSession().getSession());

		addDescriptorsToDocument(webSession, oldDocument, newDocument);
		
		// daten alle eintragen
		Map<IDescriptor, String[]> descriptorsMap = createMapWithWikiDescriptors(wikiImage,webSession);
		addWikiValueDescriptorsToDocument(newDocument, descriptorsMap, webSession, null);
		addWikiRepresentationToDocument(wikiImage, newDocument, webSession, archiveClass);

		newDocument.setVersionComment(wikiImage.getVersionComment());
		newDocument.setDocumentDate(new Date());

		webSession.getDMSSession().getDocumentServer().archiveDocument(newDocument, webSession.getDMSSession().getSession(), true);

		String id = newDocument.getDocumentID().getID();
		callGlobalScripting(webSession, documentServer.getDocument4ID(id, webSession.getDMSSession().getSession()));
		FavoriteHelper.addDocument2MRUList(webSession, newDocument);

		return id;
	}
	
	/**
	 * Creates the next version of an existing page with its full descriptor map, including
	 * attributes, and its new text. It returns null when the page has no document. Old descriptor
	 * values are not copied as in the file and image version methods. The archive class is not
	 * checked for null here. Unlike the other archive methods, the version is not added to the
	 * recently-used list.
	 */
	public static String archiveNewVersion(final WikiPage wikiEntry, final WebSession webSession) throws EvitaWebException {
		if (wikiEntry.getDocument() == null) {
			return null;
		}

		IDocumentServer server = webSession.getDMSSession().getDocumentServer();

		IDocument oldDocument = wikiEntry.getDocument();
		if (oldDocument == null) {
			return null;
		} 
		IArchiveClass archiveClass = server.getArchiveClass(wikiEntry.getArchiveClassId(), webSession.getDMSSession().getSession());
		
		IDocument newDocument = server.getNewDocumentVersion(oldDocument, webSession.getDMSSession().getSession());
		// daten alle eintragen
		Map<IDescriptor, String[]> descriptorsMap = createMapWithWikiDescriptors(webSession, wikiEntry);
		addWikiValueDescriptorsToDocument(newDocument, descriptorsMap, webSession, wikiEntry);
		addWikiRepresentationToDocument(newDocument, wikiEntry.getText().getBytes(), webSession, archiveClass);

		newDocument.setDocumentDate(new Date());

		newDocument.setVersionComment(wikiEntry.getVersionComment());

		server.archiveDocument(newDocument, webSession.getDMSSession().getSession(), true, wikiEntry.getReleaseStatus());

		String id = newDocument.getDocumentID().getID();
		callGlobalScripting(webSession, server.getDocument4ID(id, webSession.getDMSSession().getSession()));
		return id;
	}
	
	/**
	 * The map is used only as a set of excluded descriptor ids (the values are ignored). For
	 * example, an old document with title, namespace and author values passes only the author
	 * value on. Title and namespace are then written from the new descriptor map.
	 */
	private static void addDescriptorsToDocument(final WebSession webSession, final IDocument oldDocument, final IDocument newDocument) {
		Session session = webSession.getWikiObjects().getWikiSession();
		
		HashMap<String, String> descriptors = new HashMap<String, String>();
		descriptors.put(session.getClient().getTitleId(), "");
		descriptors.put(session.getClient().getNamespaceId(), "");
		descriptors.put(session.getClient().getCategoriesId(), "");
		
		IValueDescriptor[] valueDescriptors = oldDocument.getDescriptorList();
		for (int i = 0; i < valueDescriptors.length; i++) {
			if (!descriptors.containsKey(valueDescriptors[i].getDescriptor().getId())) {
				newDocument.addDescriptor(valueDescriptors[i]);
			}
		}
	}
	
	/**
	 * Documents are created in the archive class's default database. A class with no default
	 * database throws "exception.nodatabase" instead of returning null.
	 */
	private static IDocument createDocument(final IArchiveClass archiveClass, final WebSession webSession) throws EvitaWebException {
		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		String databaseName = BluelineHelper.getDefaultDatabaseName(webSession, archiveClass);
		if (databaseName != null) {
			return documentServer.getClassFactory().getDocumentInstance(databaseName, archiveClass.getID(), "", webSession.getDMSSession().getSession());
		} 
		throw new EvitaWebException(webSession.getLocalization().getLocaleString("exception.nodatabase"));
		
	}
	
	/**
	 * Never returns null. A runtime failure while listing or validating classes is logged, and the
	 * classes accepted so far are returned, possibly none.
	 */
	public static IArchiveClass[] getValidArchiveClasses(final ClientProfile clientProfile, final WebSession webSession) {
		List<IArchiveClass> archiveClasses = new LinkedList<IArchiveClass>();
		try {
			IArchiveClass[] allArchiveClasses = webSession.getDMSSession().getDocumentServer().getArchiveClasses(webSession.getDMSSession().getSession());
			for (IArchiveClass archiveClass : allArchiveClasses) {
				if (DoxisValidator.isValidClass(archiveClass, clientProfile)) {
					archiveClasses.add(archiveClass);
				}
			}
		} catch (RuntimeException e) {
			log.error("Error:", e);
		}
		return archiveClasses.toArray(new IArchiveClass[archiveClasses.size()]);
	}
	
	/**
	 * Runs in two passes: first every descriptor in the map is removed from the document where
	 * present, then each map entry is added. This way the map's values replace what the document
	 * held for those descriptors instead of being added next to them. Descriptors not in the map
	 * are left untouched.
	 */
	private static void addWikiValueDescriptorsToDocument(final IDocument document, final Map<IDescriptor, String[]> descriptorMap, final WebSession webSession, final WikiPage wikiEntry) {
		for (IDescriptor descriptor : descriptorMap.keySet()) {
			if (document.getDescriptor(descriptor) != null) {
				document.removeDescriptor(descriptor);
			}
		}
		for (Entry<IDescriptor, String[]> entry : descriptorMap.entrySet()) {
			// The class factory comes from the session's server object, fetched once per entry.
			ISerClassFactory classFactory = BluelineHelper.getClassFactory(webSession.getDoxisServer());
			String[] values = entry.getValue();
			IValueDescriptor valueDescriptor = classFactory.getValueDescriptorInstance(entry.getKey(), values);
			document.addDescriptor(valueDescriptor);
		}
	}
	
	public static IValueDescriptor getValueDescriptor(final IDescriptor descriptor, final String[] values, final WebSession webSession) {
		// Returns null for a missing descriptor, for no values, or for a long descriptor given a
		// value that is not a number. Callers that pass the result to addValueDescriptor add null.
		if (descriptor == null || values == null || values.length == 0) {
			return null;
		}
		ISerClassFactory classFactory = webSession.getDMSSession().getDocumentServer().getClassFactory();
		IValueDescriptor valueDescriptor = classFactory.getValueDescriptorInstance(descriptor);
		// One slot per input value, filled in the switch below.
		IValue[] valueList = new IValue[values.length];

		// Only long and string descriptors are converted. For any other type the array keeps its
		// nulls and is still set on the value descriptor.
		switch (descriptor.getDescriptorType()) {
		// long descriptor
		case 3:
			for (int i = 0; i < values.length; i++) {
				long longValue = 0;
				try {
					// A single unparsable value rejects the whole list. For example, {"42", "x"}
					// on a long descriptor is logged and returns null, so no partial value
					// descriptor is produced.
					longValue = Long.parseLong(values[i]);
				} catch (NumberFormatException e) {
					log.error("Error:", e);
					return null;
				}
				ILongValue lValue = (ILongValue) classFactory.getValueInstance(3);
				lValue.setValue(longValue);
				valueList[i] = lValue;
			}
			break;
		// string descriptor
		case 10:
			for (int i = 0; i < values.length; i++) {
				IStringValue sValue = (IStringValue) classFactory.getValueInstance(10);
				sValue.setValue(values[i]);
				valueList[i] = sValue;
			}
			break;
		default:
			break;
		}

		valueDescriptor.setValues(valueList);
		return valueDescriptor;
	}
	
	/**
	 * Stores page text as a single part of a new representation. Import filter 2 is fed the byte
	 * array, only its first part is taken, and that part's file is named "wiki.txt". The filter is
	 * closed before the part is attached, and full-text handling runs once the representation
	 * holds the part.
	 */
	private static void addWikiRepresentationToDocument(final IDocument document, final byte[] content, final WebSession webSession, final IArchiveClass archiveClass) {

		IRepresentation representation = document.addRepresentation("wiki", "WikiDocument");
		IDocumentImportFilter filter = webSession.getDMSSession().getDocumentServer().getDocumentImportFilter(2);
		filter.init(content);
		IDocumentPart part = filter.getNextDocumentPart();
		IFileFDE fileFDE = (IFileFDE) part.getFDE();
		fileFDE.setLongFileName("wiki.txt");
		filter.close();
		representation.addPartDocument(part);

		FullTextIndexing.handleFullText(document);
	}
	
	/**
	 * Adds a representation named after the image extension and then fills representation 0. For a
	 * document from createDocument, that is the one just added. Every part the import filter
	 * yields from the local file at getUrl() is attached in order. The finally block closes the
	 * filter even when init or a part read throws.
	 */
	private static void addWikiRepresentationToDocument(final WikiImage wikiImage, final IDocument document, final WebSession webSession, final IArchiveClass archiveClass) {

		IRepresentation representation = document.addRepresentation(wikiImage.getExtension(), "WikiDocument");

		representation = document.getRepresentation(0);

		IDocumentImportFilter filter = webSession.getDMSSession().getDocumentServer().getDocumentImportFilter(2);
		try {
		filter.init(new File(wikiImage.getUrl()));

		IDocumentPart part = filter.getNextDocumentPart();

		while (part != null) {
			representation.addPartDocument(part);
			part = filter.getNextDocumentPart();
		}

		// Full-text handling runs only after all parts are attached.
		FullTextIndexing.handleFullText(document);
		} finally {
			filter.close();
		}
	}

	/**
	 * File counterpart of the image import: the same representation choice, the same loop over all
	 * parts, and the same filter closing in the finally block.
	 */
	private static void addWikiRepresentationToDocument(final WikiFile wikiFile, final IDocument document, final WebSession webSession, final IArchiveClass archiveClass) {

		IRepresentation representation = document.addRepresentation(wikiFile.getExtension(), "WikiDocument");

		representation = document.getRepresentation(0);

		IDocumentImportFilter filter = webSession.getDMSSession().getDocumentServer().getDocumentImportFilter(2);
		try {
		filter.init(new File(wikiFile.getUrl()));

		IDocumentPart part = filter.getNextDocumentPart();

		while (part != null) {
			representation.addPartDocument(part);
			part = filter.getNextDocumentPart();
		}

		FullTextIndexing.handleFullText(document);
		} finally {
			filter.close();
		}
	}
	
	/**
	 * Any runtime failure, such as an unknown database id, is logged and treated as not having the
	 * right, so that database is left out rather than aborting the caller.
	 */
	private static boolean hasDatabaseRights(final String dbId, final WebSession webSession, final long requestedRights) {
		try {
			IDatabase database = webSession.getDMSSession().getSession().getDatabase(dbId);
			ISecurityManager acl = webSession.getDMSSession().getDocumentServer().getSecurityManager();
			return acl.hasRight(webSession.getDMSSession().getSession(), database, requestedRights);
		} catch (RuntimeException e) {
			log.error("Error:", e);
			return false;
		}
	}

	/**
	 * Collects database names, not ids, for queries. It walks the valid archive classes in order
	 * and takes each assigned database where the user holds right 4L, keeping a name only once.
	 * For example, classes A with db1 and db2 and B with db2, with the right on db1 only, give
	 * just db1's name. It throws "exception.archiveclass.none" when no classes are valid and
	 * "exception.database.none" when none of their databases qualify.
	 */
	public static String[] getQueryDatabases(final WebSession webSession) throws EvitaWebException {
		List<String> databases = new LinkedList<String>();
		List<IArchiveClass> validAKs = new LinkedList<IArchiveClass>();
		IArchiveClass[] accessibleAKs = webSession.getWikiObjects().getWikiSession().getClient().getValidArchiveClasses(webSession);
		if (accessibleAKs != null && accessibleAKs.length != 0) {
			for (IArchiveClass ak : accessibleAKs) {
				validAKs.add(ak);
			}

			for (IArchiveClass archiveClass : validAKs) {
				for (String dbId : archiveClass.getAssignedDatabaseIDs()) {
					IDatabase database = webSession.getDMSSession().getSession().getDatabase(dbId);
					if (!databases.contains(database.getDatabaseName()) && hasDatabaseRights(database.getDatabaseID(), webSession, 4L)) {
						databases.add(database.getDatabaseName());
					}
				}
			}
			if (databases.isEmpty()) {
				throw new EvitaWebException(webSession.getLocalization().getLocaleString("exception.database.none"));
			}
			return databases.toArray(new String[databases.size()]);
		} 
		throw new EvitaWebException(webSession.getLocalization().getLocaleString("exception.archiveclass.none"));
	}
	
	/**
	 * Runs a value query on one descriptor and then keeps only documents holding exactly that
	 * value. It returns null instead of an empty list when nothing matches or the server gives no
	 * hit list. A document holding the value more than once appears once per matching value.
	 */
	public static ArrayList<IDocument> searchDocumentsByDescriptor(final IDescriptor descriptor, final String value, final WebSession webSession) throws EvitaWebException {
		IDocumentHitList hitList = null;
		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		IQueryParameter queryParameter = webSession.getDMSSession().getDocumentServer().getClassFactory().getQueryParameterInstance(getQueryDatabases(webSession), new Date(0), new Date());
		queryParameter.addValueDescriptor(getValueDescriptor(descriptor, new String[] { value }, webSession));
		queryParameter.setRetentionState(1);

		hitList = documentServer.query(queryParameter, webSession.getDMSSession().getSession());

		if (hitList == null) {
			log.debug("Document with Descriptor: " + descriptor.getName() + " and Value: " + value + " does not exist!");
		} else {
			log.debug("HIT COUNT: " + hitList.getDocumentObjects().length);
			return getDocumentsFromHitListByDescriptor(value, descriptor, hitList, webSession);
		}
		return null;
	}
	
	/**
	 * Runs a quick search through a shortcut. The shortcut is resolved to its definition, both are
	 * checked for right 4L, and databases are chosen: the shortcut's own ids when it has any,
	 * otherwise the definition's. A Query is then built from the generated settings and the search
	 * term. It returns null when the shortcut is not found or a right check fails.
	 */
	public static IDocumentHitList searchDocumentsByShortcut(final String shortcut, final String searchTerm, final WebSession webSession, final String databaseName, final HttpServletRequest request) throws EvitaWebException {
					
		// internal
		IQuickSearchDefinition client = null;
		IQuickSearchShortcutDefinition clientShortcut = null;
		ISecurityManager securityManager;
		ISession session;
	
		// read shortcuts
		TreeMap<IQuickSearchDefinition, IQuickSearchShortcutDefinition> clients = getQuickSearchFromShortcut(shortcut, webSession);
		if (clients == null) {
			return null;
		}
		// get server objects
		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		session = webSession.getDMSSession().getSession();
		securityManager = documentServer.getSecurityManager();
		// use first hit
		clientShortcut = clients.firstEntry().getValue();
		client = clients.firstEntry().getKey();

		if (client == null || !securityManager.hasRight(session, client, 4L)) {
			return null;
		}
		
		// check if shortcut found and user has read right
		if (clientShortcut == null || !securityManager.hasRight(session, clientShortcut, 4L)) {
			return null;
		}

		String[] databases = null;
		if (clientShortcut.getDatabaseIDs() != null && clientShortcut.getDatabaseIDs().length != 0) {
			databases = clientShortcut.getDatabaseIDs();
		} else {
			databases = client.getDatabaseIDs();
		}

		Query query = new Query();

		// Hit limits, time limit, date range and search mode all come from the settings generated
		// for this definition and shortcut pair.
		SettingsView settings = CommonServiceImpl.generateSettingsForQuickSearch(client.getID(), clientShortcut.getID(), webSession, false);
		
		// create DateFormat from the user's date preference
		String pattern = EvitaWebHelper.getUserPreferenceForDate(webSession.getUserPreferences());
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat(pattern);
			
		query.setMaximumHits(settings.getMaximumHits());
		query.setHitLimit(settings.getHitLimit());
		query.setMaxTime(settings.getMaximumDuration());
				
		// A bound is applied only when its side of the range is closed. An unparsable date aborts
		// the search with the ParseException wrapped.
		if (!settings.isStartRangeOpen()) {
					
			try {
				query.setDateFrom(formatter.parse(settings.getStartDate()));
			} catch (ParseException e) {
				throw new EvitaWebException(e);
			}
		}
						
		if (!settings.isEndRangeOpen()) {
			try {
				query.setDateTo(formatter.parse(settings.getEndDate()));
			} catch (ParseException e) {
				throw new EvitaWebException(e);
			}
		}
		
		query.setStartRangeOpen(settings.isStartRangeOpen());
		query.setEndRangeOpen(settings.isEndRangeOpen());
		// The database ids must be set before the expression is prepared, because
		// addQueryExpression picks the full-text engine from query.getDatabaseIds().
		query.setDatabaseIds(databases);
		query.setWebSession(webSession);
		IDescriptor descriptor = clientShortcut.getDescriptor();
		// The wildcard flag is set only for non-standard descriptors and is set before the
		// expression is built, since addQueryExpression reads it for each value.
		if (descriptor != null && !WikiUtil.isStandardDescriptor(webSession, descriptor)) {
			query.setWildCardSearch((settings.getSearchMode() == 2));
		}
		query.setUserMaxHits(settings.getUserMaxHits());
		query.setHitLimitThreshold(clientShortcut.getHitLimitThreshold());
		prepareAndSetQueryExpression(clientShortcut, client, query, null,webSession, searchTerm);

		// search documents
		return documentServer.query(query.makeQuery(), session);
	}
	
	/**
	 * Creates the query expression for one or more queries based on descriptors.
	 * Each descriptor value is added to a list of query expressions which
	 * finally gets to the query without further grouping.
	 */
	private static void prepareAndSetQueryExpression(final IQuickSearchShortcutDefinition clientShortcut,
			final IQuickSearchDefinition client, final Query query, final IQueryParameter queryParameter,final WebSession webSession, final String searchTerm) throws EvitaWebException {

		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		ISession session = webSession.getDMSSession().getSession();
		// set classes
		String[] classIDs;

		// The shortcut either inherits the definition's class ids or supplies its own.
		if (clientShortcut.isUseDefaultClassIDs()) {
			classIDs = client.getClassIDs();
		} else {
			classIDs = clientShortcut.getClassIDs();
		}
		// add descriptor
		IDescriptor descriptor = clientShortcut.getDescriptor();

		Vector<IQueryExpression> quickSearchExpressionList = new Vector<IQueryExpression>();

		ISerClassFactory classFactory = BluelineHelper.getClassFactory(documentServer);

		// handle descriptor
		if (descriptor != null) {

			String[] toSearch;
			
			// A null or empty search term becomes the single value "*".
			if (searchTerm != null && !"".equals(searchTerm)) {
				toSearch = new String[] { searchTerm };
			}
			else {
				toSearch = new String[] { "*" };
			}

			addQueryExpression(clientShortcut.getOperator(), query, descriptor, quickSearchExpressionList, classFactory,
					toSearch, webSession);
		}

		// handle class IDs
		if (classIDs != null) {
			// Class restriction uses the internal "ClassID" descriptor with operator "=" and all
			// class ids as values in one expression.
			IDescriptor classIDDescriptor = documentServer.getInternalDescriptor(session,
					"ClassID");
			addQueryExpression("=", query, classIDDescriptor, quickSearchExpressionList, classFactory, classIDs,
					webSession);
		}

		// if a query parameter is given the expression from the parameter is
		// used
		// also the databases IDs are taken
		if (queryParameter != null) {
			String queryParameterQueryText = queryParameter.getQueryText();

			// Only the text after the last "AND" is kept. For example, "A AND B AND C" becomes "
			// C".
			if (queryParameterQueryText.contains("AND")) {
				int length = queryParameterQueryText.length();
				queryParameterQueryText = queryParameterQueryText.substring(queryParameterQueryText.lastIndexOf("AND") + 3,
						length);
			}

			quickSearchExpressionList.add(classFactory.getExpressionInstance(queryParameterQueryText));
			// A query parameter also replaces the database ids, converting its database names back
			// to ids.
			query.setDatabaseIds(BluelineHelper.getDatabaseIdsForDatabaseNames(queryParameter.getDatabaseNames(), webSession));
		}

		// set created expression
		if (quickSearchExpressionList.isEmpty()) {
			return;
		}

		query.setExternalQueryExpression(Query.makeQueryExpression(quickSearchExpressionList.get(0), quickSearchExpressionList, classFactory));
	}
	
	/**
	 * Builds one expression from all values for a descriptor and appends it to the list. The
	 * full-text engine is chosen for the query's current database ids. Each value is escaped for
	 * the operator, converted to the server format from the descriptor's type, value type and
	 * length, then adjusted for search mode and the wildcard flag. A null expression adds nothing.
	 */
	private static void addQueryExpression(final String operator, final Query query, final IDescriptor descriptor, final Vector<IQueryExpression> quickSearchExpressionList,
			final ISerClassFactory classFactory, final String[] valueArray, final WebSession webSession) throws EvitaWebException {

		// create query to DESC field - prepare for query
		IDocumentServer documentServer = webSession.getDMSSession().getDocumentServer();
		ISession session = webSession.getDMSSession().getSession();
		
		Query.DataBaseParameters helper = query.getFullTextEngine(query.getDatabaseIds(), documentServer, session);

		IQueryValueDescriptor queryValueDescriptor = BluelineHelper.getQueryValueDescriptorInstance(webSession.getDoxisServer(), descriptor, helper.fulltextEngine);
		queryValueDescriptor.setStringOperator(operator);
		for (String currentValue : valueArray) {
			String escapedValue = DescriptorFormatHelper.escape(webSession,currentValue, operator);
			String formattedValue = DescriptorFormatHelper.convertToServerFormat(webSession,descriptor.getDescriptorType(), descriptor.getDescriptorFormat().getValueType(), descriptor.getLength(),
					escapedValue);
			queryValueDescriptor.addValue(DescriptorFormatHelper.handleSearchMode(webSession,descriptor, queryValueDescriptor.getStringOperator(), formattedValue, query.isWildCardSearch()));
		}

		IQueryExpression expression = classFactory.getExpressionInstance(queryValueDescriptor, 1, helper.fulltextEngine);

		if (expression != null) {
			quickSearchExpressionList.add(expression);
		}
	}

	/**
	 * Uses recordQuery as the whole expression over the query databases with no ordering. It runs
	 * on the wiki session's server session.
	 */
	public static IDocumentHitList searchDocumentsBySQL(final String recordQuery, final WebSession webSession) throws EvitaWebException {

		ISerClassFactory classFactory = webSession.getDMSSession().getDocumentServer().getClassFactory();
		Session session = webSession.getWikiObjects().getWikiSession();
		IQueryParameter queryParameter = classFactory.getQueryParameterInstance(getQueryDatabases(webSession), new Date(0), new Date());
			
		IQueryExpression expression = BluelineHelper.getExpressionInstance(webSession.getDoxisServer(), recordQuery);
		
		queryParameter.setOrderByExpression(null);
		queryParameter.setExpression(expression);
		IDocumentServer documentServer = webSession.getDoxisServer().getDocumentServer(); 
				
		return documentServer.query(queryParameter, session.getServerSession());
	}
	
	/**
	 * Exact, case-sensitive value check on query hits, giving null instead of an empty list when
	 * nothing matches.
	 */
	private static ArrayList<IDocument> getDocumentsFromHitListByDescriptor(final String value, final IDescriptor descriptor, final IDocumentHitList hitList, final WebSession webSession) {
		ArrayList<IDocument> documents = new ArrayList<IDocument>();
		for (IDocument document : hitList.getDocumentObjects()) {
			if (document != null && descriptor != null && document.getDescriptor(descriptor) != null) {
				for (String descriptorValue : document.getDescriptor(descriptor).getStringValues()) {
					if (value.equals(descriptorValue)) {
						documents.add(document);
					}
				}
			}
		}
		if (documents.isEmpty()) {
			log.debug("no document found!");
			return null;
		} 
		return documents;
		
	}

	/**
	 * Scans the quick search definitions in server order, skipping any without right 4L. The first
	 * shortcut with right 4L whose text equals the given shortcut exactly wins, and it is returned
	 * with its definition in a single-entry map. It returns null when nothing matches. A runtime
	 * failure, including a null shortcut once it is compared, is logged and also gives null.
	 */
	public static TreeMap<IQuickSearchDefinition, IQuickSearchShortcutDefinition> getQuickSearchFromShortcut(final String shortcut, final WebSession webSession) {
		
		// The comparator reports every pair of keys as equal, so this map can hold one entry only,
		// which suits the single put below.
		TreeMap<IQuickSearchDefinition, IQuickSearchShortcutDefinition> quickSearchClientDefinitions = new TreeMap<IQuickSearchDefinition, IQuickSearchShortcutDefinition>(new Comparator<IQuickSearchDefinition>() {
			public int compare(final IQuickSearchDefinition s1, final IQuickSearchDefinition s2) {
				return 0;
			}
		});
		
		ISession session = webSession.getDMSSession().getSession();
		IDocumentServer server = webSession.getDMSSession().getDocumentServer();
		ISecurityManager securityManager = server.getSecurityManager();
		try {
			IQuickSearchDefinition[] quickSearchClientDefinitionArray = server.getMetaDataConnector(session).getQuickSearchDefinitions();

			for (int i = 0; i < quickSearchClientDefinitionArray.length; i++) {
				if (!securityManager.hasRight(session, quickSearchClientDefinitionArray[i], 4L)) {
					continue;
				}
				
				IQuickSearchShortcutDefinition[] quickSearchShortcutDefinitionArray = quickSearchClientDefinitionArray[i].getQuickSearchShortcutDefinitions();
				
				if (quickSearchShortcutDefinitionArray != null) {
					for (int j = 0; j < quickSearchShortcutDefinitionArray.length; j++) {
						IQuickSearchShortcutDefinition quickSearchShortcutDefinition = quickSearchShortcutDefinitionArray[j];

						if (securityManager.hasRight(session, quickSearchShortcutDefinition, 4L) &&
								shortcut.equals(quickSearchShortcutDefinition.getShortcut())) {
							quickSearchClientDefinitions.put(quickSearchClientDefinitionArray[i], quickSearchShortcutDefinition);
							return quickSearchClientDefinitions;
						}
					}
				}
			}

		} catch (RuntimeException e) {
			log.error("Failure in getQuickSearchClientDefinition", e);
		}
		return null;
	}

	/**
	 * Lists the shortcuts of the main quick search definition named in the global settings,
	 * provided the user has right 4L on it and on each shortcut. The result is empty when no
	 * definition has that id, and null after a logged runtime failure.
	 */
	public static ArrayList<String> getQuickSearchShortcuts(final WebSession webSession) {

		ISession session = webSession.getDMSSession().getSession();
		IDocumentServer server = webSession.getDMSSession().getDocumentServer();
		ISecurityManager securityManager = server.getSecurityManager();
		try {
			ArrayList<String> quickSearchShortcut = new ArrayList<String>();

			IQuickSearchDefinition[] quickSearchClientDefinitionArray = server.getMetaDataConnector(session).getQuickSearchDefinitions();
			
			String globalQSId = server.getGlobalSettings(session).getMainQuickSearchDefinitionId();


			for (IQuickSearchDefinition quickSearchDefinition : quickSearchClientDefinitionArray) {
				
				// get the GlobalQuickSearchDefinition from the configured ID
				if (!quickSearchDefinition.getID().equals(globalQSId)) {
					continue;
				}
				
				if (!securityManager.hasRight(session, quickSearchDefinition, 4L)) {
					continue;
				}

				IQuickSearchShortcutDefinition[] quickSearchShortcutDefinitionArray = quickSearchDefinition.getQuickSearchShortcutDefinitions();

				if (quickSearchShortcutDefinitionArray != null) {
					for (int j = 0; j < quickSearchShortcutDefinitionArray.length; j++) {
						IQuickSearchShortcutDefinition quickSearchShortcutDefinition = quickSearchShortcutDefinitionArray[j];

						if (securityManager.hasRight(session, quickSearchShortcutDefinition, 4L)) {							
							// Duplicates are removed by exact text, so "Alpha" and "alpha" are
							// both kept.
							if (!quickSearchShortcut.contains(quickSearchShortcutDefinition.getShortcut())) {
								quickSearchShortcut.add(quickSearchShortcutDefinition.getShortcut());
							}
						}

					}
				}

			}

			// now sort our shortcut list
			Collections.sort(quickSearchShortcut, new Comparator<String>() {
				public int compare(final String str1, final String str2) {
					return str1.toLowerCase().compareTo(str2.toLowerCase());
				}
			});

			return quickSearchShortcut;
		} catch (RuntimeException e) {
			log.error("Failure in getting QuickSearchShortcuts from globalQuickSearchDefinition", e);
		}
		return null;
	}
	
	/**
	 * Runs a full-text query for searchString with hot spots enabled and limited to this one
	 * document by adding its UUID value. It returns the highlighted words of the first hit. It
	 * returns null for a null document, a failed query (logged with the query text), or no hits.
	 */
	public static List<String> getHighlightWords(final WebSession webSession, final IDocument document, final String searchString) throws EvitaWebException {
		if (document == null) {
			return null;
		}
		ISerClassFactory classFactory = webSession.getDMSSession().getDocumentServer().getClassFactory();
		Session session = webSession.getWikiObjects().getWikiSession();
		IQueryParameter queryParameter = classFactory.getQueryParameterInstance(getQueryDatabases(webSession), new Date(0), new Date());

		IQueryValueDescriptor queryValueDescriptor;
		queryValueDescriptor = classFactory.getQueryValueDescriptorInstance(getDescriptor("FulltextAnywhere", webSession), BluelineHelper.getDefaultFulltextEngine(webSession.getDMSSession().getDocumentServer()));
		queryValueDescriptor.addValue(searchString);
		queryParameter.addValueDescriptor(queryValueDescriptor);
		queryParameter.setShowHotSpot(true);
		queryParameter.setOrderByExpression(null);

		IDocumentHitList hitList;
		// The document's own UUID value descriptor is added as a condition, so only this document
		// can match.
		queryParameter.addValueDescriptor(document.getDescriptor(getDescriptor("UUID", webSession)));
		try {
			hitList = webSession.getDoxisServer().getDocumentServer().query(queryParameter, session.getServerSession());
		} catch (BlueLineException e) {
			log.error("SQL-Statement: '" + queryParameter.getQueryToExecute() + "' wrong!", e);
			return null;
		}

		if (hitList == null || hitList.getDocuments().length == 0) {
			return null;
		} 
		String[] words = BluelineHelper.getHighlightedWordsForResultList(hitList, hitList.getDocuments()[0]);
		return Arrays.asList(words);
	}

}

/*
 * Connects the wiki model to the document server: it turns stored documents into WikiPage,
 * WikiImage and WikiFile objects and archives edited pages, images and files as new documents or
 * new versions through DoxisUtilities. Lookups run as server queries on the namespace, title,
 * category and alias descriptors of the client profile. Page reads and existence checks first
 * refresh a page list held in WikiUtil per system name; a full reload runs only after the
 * configured interval. Images of current versions are cached in ImageUtil per sub-session.
 * getPageFromProvider is the entry point that picks a normal page, an alias redirect or a
 * disambiguation page, and it reaches the other methods through Environment.getProvider().
 */
package com.sytavia.cubewiki.wiki.provider;

import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentPart;
import com.sytavia.blueline.IQueryExpression;
import com.sytavia.blueline.IQueryParameter;
import com.sytavia.blueline.ISerClassFactory;
import com.sytavia.blueline.IValue;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.blueline.VersionIdentifier;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubewiki.WikiMessage;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.WikiUtil;
import com.sytavia.cubewiki.wiki.model.Document;
import com.sytavia.cubewiki.wiki.model.WikiFile;
import com.sytavia.cubewiki.wiki.model.WikiImage;
import com.sytavia.cubewiki.wiki.model.WikiModelView;
import com.sytavia.cubewiki.wiki.model.WikiPage;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.server.ClientProfile;
import com.sytavia.cubewiki.wiki.session.Session;
import com.sytavia.cubewiki.wiki.util.ImageUtil;
import com.sytavia.cubewiki.wiki.util.ServletUtil;
import com.sytavia.evITAWeb.EvitaWebException;
import com.sytavia.evITAWeb.framework.favorites.FavoriteHelper;
import com.sytavia.evITAWeb.util.DateTimeLocale;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.log4j.Logger;

public class DoxisProvider {
    private static final String EXCEPTION_NOTIMPLEMENT = "Exception.notimplement";
    /**
     * Message key used twice on an archive failure: WikiMessage resolves it for the log, and the
     * session localization resolves it for the thrown exception.
     */
    private static final String ERROR_ARCHIVE_FAIL = "error.archive.fail";
    private static final Logger log = Logger.getLogger(DoxisProvider.class);

    /**
     * Name of the document part that holds the page text, or the raw bytes of an image or file;
     * every read of content goes through this part.
     */
    public static final String REPRESENTATION_DESC = "WikiDocument";
    public static final String FILE_EXTENSION = "wiki";
    /**
     * Version marker that buildDefaultWikiPage puts on placeholder pages; putPage compares against
     * it to choose between a first archive and a new version of an existing document.
     */
    public static final String CREATE_VERSION = "NONE";
    /**
     * Descriptor IDs resolved through DoxisUtilities.getDescriptor in buildWikiPage, for the
     * last-modified date and the author lookup.
     */
    public static final String DESC_ID_DATE = "CreationDate";
    public static final String DESC_ID_OWNERID = "OwnerID";

    public DoxisProvider() {
    }

    public int getPageCount(WebSession webSession) throws EvitaWebException {
        throw new EvitaWebException(EXCEPTION_NOTIMPLEMENT);
    }

    public void deletePage(String topic, WebSession webSession) throws EvitaWebException {
        throw new EvitaWebException(EXCEPTION_NOTIMPLEMENT);
    }

    public List<WikiPage> getAllChangedSince(Date olderThan, WebSession webSession) throws EvitaWebException {
        throw new EvitaWebException(EXCEPTION_NOTIMPLEMENT);
    }

    public List<String> getAllPages(WebSession webSession) throws EvitaWebException {
        throw new EvitaWebException(EXCEPTION_NOTIMPLEMENT);
    }
    
    /**
     * @param namespace ist der Namespace der Wikiseiten, nach denen gesucht wird
     * @return Eine Liste aller Topics deren Namespace mit dem übergebenen Parameter übereinstimmt.
     */
    public List<WikiPageInfo> getAllPagesWithNamespace(String namespace, WebSession webSession) throws EvitaWebException {
    	// The query matches the namespace descriptor against the single given value, so every page
    	// in that namespace is returned, whatever its title.
    	ArrayList<WikiPageInfo> wikiDocuments = new ArrayList<>();
        Session session = webSession.getWikiObjects().getWikiSession();
        
        ISerClassFactory classFactory = webSession.getDMSSession().getDocumentServer().getClassFactory();
        IQueryExpression databaseQueryX = classFactory.getExpressionInstance(session.getClient().getNameSpaceDescriptor(), new String[] {namespace});
        return searchWikiDocuments(webSession, wikiDocuments, session, classFactory, databaseQueryX);
    }

	/**
	 * Runs the query on the databases configured for the session, over a date range from the epoch
	 * to the current moment. Hits are appended to the list passed in, and that same list is
	 * returned, so the caller's list and the result are one object.
	 */
	private List<WikiPageInfo> searchWikiDocuments(WebSession webSession, ArrayList<WikiPageInfo> wikiDocuments, Session session, ISerClassFactory classFactory, IQueryExpression databaseQueryX) throws EvitaWebException {
		IQueryParameter queryParameterInstance = classFactory.getQueryParameterInstance(DoxisUtilities.getQueryDatabases(webSession), databaseQueryX, new Date(0), new Date());
		for(IDocument document:Arrays.asList(webSession.getDMSSession().getDocumentServer().query(queryParameterInstance, session.getServerSession()).getDocuments())){
			// The topic comes from WikiUtil.getWikiTopic and not from a raw descriptor; the
			// document ID is kept so the page can be loaded later by ID.
			String topic = WikiUtil.getWikiTopic(webSession, document);
			WikiPageInfo wikiPageInfo = new WikiPageInfo(topic);
			wikiPageInfo.setDocid(document.getDocumentID().getID());
			wikiDocuments.add(wikiPageInfo);
		}
		return wikiDocuments;
	}

    /**
     * Sucht die Wikiseite im Namespace PAGE, deren Titel übereinstimmt.
     * @param topic Eine String-Repräsentation des Titels einer Wikiseite
     * @return Die gefundene Seite oder ein leeres Optional, wenn keine existiert.
     * @throws EvitaWebException wenn mehr als eine Seite mit dem Titel gefunden wird
     */
    public Optional<WikiPageInfo> getPageWithTopic(String topic, WebSession webSession) throws EvitaWebException {
    	ArrayList<WikiPageInfo> wikiDocuments = new ArrayList<>();
        Session session = webSession.getWikiObjects().getWikiSession();
        
        ISerClassFactory classFactory = webSession.getDMSSession().getDocumentServer().getClassFactory();
        ClientProfile client = session.getClient();
        // Restricts the search to the PAGE namespace, so templates and images with the same title
        // are not counted.
        IQueryExpression namespaceExpression = classFactory.getExpressionInstance(client.getNameSpaceDescriptor(), new String[] {"PAGE"});
        IQueryExpression titleExpression = classFactory.getExpressionInstance(client.getTitelDescriptor(), new String[] {topic});
	    
		// Joins the namespace and title expressions into one query expression for the server.
		IQueryExpression databaseQueryX = classFactory.getExpressionInstance(namespaceExpression, titleExpression, 0); 

		List<WikiPageInfo> documentList = searchWikiDocuments(webSession, wikiDocuments, session, classFactory, databaseQueryX);
		// Exactly one hit gives a filled Optional and none gives an empty one. Two pages titled
		// "Home" make the method throw "Expected one wiki page with title 'Home', found 2".
		if (documentList.size() == 1) {
			return Optional.of(documentList.get(0));
		} else if (documentList.isEmpty()) {
			return Optional.empty();
		} else {
			throw new EvitaWebException(String.format("Expected one wiki page with title '%s', found %d", topic, documentList.size()));
		}
    }

    public WikiPage getPage(String topic, String namespace, IDocument document, WebSession webSession) throws EvitaWebException {
        // Passes an empty custom namespace to the full overload.
        return getPage(topic, namespace, "", document, webSession);
    }

    public WikiPage getPage(String topic, String namespace, String customNamespace, IDocument document, WebSession webSession) throws EvitaWebException {
        WikiPage page = null;
        // Refreshes the cached page list before the build; this can start a full reload when the
        // interval has passed.
        updatePageList(webSession);
        // With a document, the page is built from its descriptors and content. Without one, a
        // placeholder is returned that carries CREATE_VERSION, so a later putPage archives it as a
        // new document.
        if (document != null) {
            page = buildWikiPage(document, webSession);
        } else {
            page = buildDefaultWikiPage(topic, namespace, customNamespace, webSession);
        }
        return page;
    }

	public WikiPage getDisambiguationPage(String topic, String namespace, List<IDocument> documents, WebSession webSession) throws EvitaWebException {
		WikiPage page = null;
        updatePageList(webSession);
        // A null list gives the same placeholder page as getPage; a non-null list, even an empty
        // one, builds a link list.
        if (documents != null) {
            page = buildDisambiguationPage(topic, namespace, documents, webSession);
        } else {
            page = buildDefaultWikiPage(topic, namespace, "", webSession);
        }
        return page;
	}

    public Map<String, WikiPage> getVersionHistory(String topic, String namespace, WebSession webSession) throws EvitaWebException {
        // The LinkedHashMap keeps versions in the order getAllVersions returns them, keyed by
        // version number; a repeated version number would replace the earlier entry.
        Map<String, WikiPage> versionHistoryMap = new LinkedHashMap<>();
        // Looks up the newest document by topic and namespace with an empty custom namespace; when
        // nothing is found, the map stays empty.
        IDocument newest = DoxisUtilities.searchDocument(topic, namespace, "", webSession);
        if(newest != null) {
            IDocument[] versions = DoxisUtilities.getAllVersions(newest, webSession);
            for(IDocument document: versions) {
                boolean currentVersion = newest.getDocumentID().getID().equals(document.getDocumentID().getID());
                // Content is not read for history entries (fillContent false); only the version
                // whose ID matches the found document is flagged as current.
                WikiPage wikiPage = buildWikiPage(document, webSession, currentVersion, false);
                versionHistoryMap.put(document.getVersionNo(), wikiPage);
            }
        }
        return versionHistoryMap;
    }

    public List<WikiImage> getImageVersionHistory(String topic, WebSession webSession, IDocument defaultDoc) throws EvitaWebException {
        List<WikiImage> versionHistory = new LinkedList<>();
        if(defaultDoc != null) {
            IDocument[] versions = DoxisUtilities.getAllVersions(defaultDoc, webSession);
            for(IDocument document: versions) {
                boolean currentVersion = defaultDoc.getDocumentID().getID().equals(document.getDocumentID().getID());
                // History images are built at full size (maxDimension 0) and not cached.
                WikiImage wikiImage = buildWikiImage(topic, document, 0, currentVersion, webSession);
                if(wikiImage != null) {
                    buildDocumentInfos(wikiImage, document, webSession);
                }
                // Each version is inserted at index 0, so the list reverses the server order:
                // versions v1, v2, v3 come out as v3, v2, v1.
                versionHistory.add(0, wikiImage);
            }
        }
        return versionHistory;
    }

    public void movePage(String topic, String newTopic, WebSession webSession) throws EvitaWebException {
        throw new EvitaWebException(EXCEPTION_NOTIMPLEMENT);
    }

    public boolean pageExists(String topic, WebSession webSession) throws EvitaWebException {
        updatePageList(webSession);
        // Answers from the cached page list of this system, not with a query on the server.
        return WikiUtil.pageExists(topic, webSession.getSystemNameOrId());
    }

    public String putPage(WikiPage page, WebSession webSession, String branch) throws EvitaWebException, IOException {
        String versionId = null;
        // Info parsing must come before validation, because it fills the categories, aliases and
        // topic that validatePage checks.
        Environment.getEngine().parseInfos(page, webSession, branch);
        validatePage(page, webSession);
        // Placeholder pages carry CREATE_VERSION and are archived as new documents; any other
        // version string adds a new version to the existing document.
        if(page.getVersion().equals(CREATE_VERSION)) {
            versionId = DoxisUtilities.archive(page, webSession);
        } else {
            versionId = DoxisUtilities.archiveNewVersion(page, webSession);
        }

        String systemName = webSession.getSystemNameOrId();
        // The cache is updated only after archiving succeeds, so a failed archive leaves the page
        // list unchanged; HTML pages are also added to the separate HTML list.
        WikiUtil.addPage(page.getTopic(), systemName);
        if(page.isHtmlContent())
            WikiUtil.addHtmlPage(page.getTopic(), systemName);
        return versionId;
    }

    private void validatePage(WikiPage wikiPage, WebSession webSession) throws EvitaWebException {
        // Checks every category, the topic and every alias against the length of its descriptor,
        // and throws at the first value that is too long. With a category length of 20, a
        // 21-character category throws and a 20-character one passes.
        ClientProfile client = webSession.getWikiObjects().getWikiSession().getClient();
        //categories
        String category;
        for (Iterator<String> iterator = wikiPage.getCategories().iterator(); iterator.hasNext();) {
            category = iterator.next();
            if (category.length() > client.getCategoryDescriptor().getLength())
                throw new EvitaWebException("Kategorie zu lang: " + category);
        }
        //topic
        if (wikiPage.getTopic().length() > client.getTitelDescriptor().getLength())
            throw new EvitaWebException("Titel zu lang!");
        //alias
        String alias;
        for (Iterator<String> iterator = wikiPage.getAlias().iterator(); iterator.hasNext();) {
            alias = iterator.next();
            if (alias.length() > client.getAliasDescriptor().getLength())
                throw new EvitaWebException("Alias zu lang: " + alias);
        }
    }

    public boolean isCurrentVersion(WikiPage page, WebSession webSession) throws EvitaWebException {
        throw new EvitaWebException(EXCEPTION_NOTIMPLEMENT);
    }

    public WikiFile getFile(String topic, IDocument document, WebSession webSession) throws EvitaWebException {
        IDocumentPart wikiDocumentPart = DoxisUtilities.getIDocumentPart(document, REPRESENTATION_DESC, webSession);
        String mimeType = wikiDocumentPart.getMimeType();
        long fileSize = wikiDocumentPart.getLength();
        // The extension is the text after the last dot, so "report.pdf" gives "pdf"; a topic with
        // no dot gives the whole topic, because lastIndexOf returns -1.
        String fileExtension = topic.substring(topic.lastIndexOf('.') + 1);

        // No content is loaded here, only the MIME type and length of the stored part.
        return new WikiFile(topic, null, mimeType, fileSize, fileExtension, false, document.getArchiveClass()
                .getID());
    }

    public WikiImage getImage(String topic, int maxDimension, IDocument defaultDoc, WebSession webSession) throws EvitaWebException {
        WikiImage wikiImage = null;
        String sessionName = webSession.getSubSessionName();


        // A document that is not the current version skips the cache for both read and write, so
        // the cache only ever holds current images.
        if (defaultDoc != null && !defaultDoc.isCurrentVersion()) {
            return buildWikiImage(topic, defaultDoc, maxDimension, webSession);
        }

        // Cache entries are keyed by topic, maxDimension and sub-session name, so each size of the
        // same image is cached on its own.
        wikiImage = ImageUtil.retrieveFromCache(topic, maxDimension, sessionName);
        if (wikiImage != null) {
            return wikiImage;
        }

        // With no cache hit and no document, the method returns null.
        if (defaultDoc != null) {
            wikiImage = buildWikiImage(topic, defaultDoc, maxDimension, webSession);
            ImageUtil.addToCache(wikiImage, sessionName);
        }
        return wikiImage;
    }

    public WikiImage getImage(String topic, IDocument defaultDoc, WebSession webSession) throws EvitaWebException {
        // maxDimension 0 is passed through to ImageUtil unchanged.
        return getImage(topic, 0, defaultDoc, webSession);
    }

    public String putImage(WikiFile file, WebSession webSession) throws EvitaWebException {
        String archiveId = "";
        WikiImage image = WikiImage.createInstance(file);

        // A file without an attached document is looked up by its destination name in the IMAGE
        // namespace; the result is stored on the file and used to decide the step below.
        if (file.getDocument() == null) {
            file.setDocument(DoxisUtilities.searchDocument(image.getDestFileName(), "IMAGE", "", webSession));
        }

        // No existing document means a first archive, and a null result there is reported at once.
        // Otherwise a new version is added to the found document.
        if (file.getDocument() == null) {
            IDocument newDocument = DoxisUtilities.archiveImage(WikiImage.createInstance(image), webSession);
            if (newDocument == null) {
                log.error(new WikiMessage(ERROR_ARCHIVE_FAIL).getMessage(webSession));
                throw new EvitaWebException(webSession.getLocalization().getLocaleString(ERROR_ARCHIVE_FAIL));
            }
            image.setDocument(newDocument);
            archiveId = newDocument.getDocumentID().getID();
        } else {
            IDocument existingDocument = file.getDocument();
            image.setDocument(existingDocument);
            archiveId = DoxisUtilities.archiveNewImageVersion(image, webSession);
        }

        // Catches a null ID from archiveNewImageVersion, which the first-archive branch does not
        // check itself.
        if (archiveId == null) {
            log.error(new WikiMessage(ERROR_ARCHIVE_FAIL).getMessage(webSession));
            throw new EvitaWebException(webSession.getLocalization().getLocaleString(ERROR_ARCHIVE_FAIL));
        }

        return archiveId;
    }

    public String putFile(WikiFile file, WebSession webSession) throws EvitaWebException {
        String archiveId = "";
        // Same flow as putImage, but the lookup uses the FILE namespace and passes a null custom
        // namespace instead of an empty one.
        if (file.getDocument() == null) {
            file.setDocument(DoxisUtilities.searchDocument(file.getDestFileName(), "FILE", null,
                    webSession));
        }

        if (file.getDocument() == null) {
            IDocument newDocument = DoxisUtilities.archiveFile(file, webSession);
            if (newDocument == null) {
                log.error(new WikiMessage(ERROR_ARCHIVE_FAIL).getMessage(webSession));
                throw new EvitaWebException(webSession.getLocalization().getLocaleString(ERROR_ARCHIVE_FAIL));
            }
            // The new document is written back onto the caller's file, so later calls with the
            // same object add versions instead of creating a new document.
            file.setDocument(newDocument);
            archiveId = newDocument.getDocumentID().getID();
        } else {
            archiveId = DoxisUtilities.archiveNewFileVersion(file, webSession);
        }

        if (archiveId == null) {
            log.error(new WikiMessage(ERROR_ARCHIVE_FAIL).getMessage(webSession));
            throw new EvitaWebException(webSession.getLocalization().getLocaleString(ERROR_ARCHIVE_FAIL));
        }

        return archiveId;
    }

    public List<String> getAllPagesInCategory(String categoryName, WebSession webSession) throws EvitaWebException {

        List<String> resList = new LinkedList<>();

        // A null result from the category search gives an empty list, not an exception.
        IDocument[] documentList = DoxisUtilities.getDocumentListByCategory(categoryName, webSession);

        if (documentList == null) {
            return resList;
        }

        String pageTitle, pageNamespace, pageCustomNamespace;
        for (IDocument document : documentList) {
            pageTitle = DoxisConverter.getDescriptorValue(DoxisUtilities.getDescriptor(webSession.getWikiObjects().getWikiSession().getClient().getTitleId(), webSession),
                    document);
            pageNamespace = DoxisConverter.getDescriptorValue(DoxisUtilities.getDescriptor(webSession.getWikiObjects().getWikiSession().getClient().getNamespaceId(), webSession),
                    document);
            pageCustomNamespace = DoxisConverter.getDescriptorValue(DoxisUtilities.getDescriptor(webSession.getWikiObjects().getWikiSession().getClient().getCustomNamespaceId(), webSession),
                    document);
            // A custom namespace becomes a prefix of the title, so custom namespace "Team" and
            // title "Home" give "Team:Home".
            if(pageCustomNamespace != null)
                pageTitle = pageCustomNamespace + ":" + pageTitle;
            // PAGE titles are listed as they are; TEMPLATE and IMAGE entries get a prefix
            // capitalized by WordUtils, so "TEMPLATE" gives "Template:Home". Documents in any
            // other namespace are left out.
            if("PAGE".equals(pageNamespace)) {
                resList.add(pageTitle);
            } else if("TEMPLATE".equals(pageNamespace) || "IMAGE".equals(pageNamespace)) {
                resList.add(WordUtils.capitalizeFully(pageNamespace) + ":" + pageTitle);
            }
        }

        // Sorted without regard to case, so "apple" comes before "Banana".
        Collections.sort(resList, String.CASE_INSENSITIVE_ORDER);
        return resList;
    }

    public List<String> getAllCategories(WebSession webSession) throws EvitaWebException {
        // The "*" pattern asks for every value of the categories attribute.
        return DoxisUtilitiesCSB.searchAttributeValues(webSession.getWikiObjects().getWikiSession().getClient().getCategoriesId(),
                "*", webSession);
    }

    public void updatePageList(WebSession webSession) throws EvitaWebException {
        Date lastUpdate = WikiUtil.getLastUpdate4Pages(webSession.getSystemNameOrId());
        if(lastUpdate != null) {
            // Elapsed milliseconds are divided down to whole seconds and must be strictly greater
            // than the configured interval. With an interval of 300, an update 301 seconds ago
            // reloads and one 300.9 seconds ago does not.
            if ((new Date().getTime() - lastUpdate.getTime()) / 1000 > Long.parseLong(Environment.get(Environment.PROP_PROVIDER_UPDATE_INTERVAL))) {
                doUpdatePageList(webSession);
            }
        } else {
            doUpdatePageList(webSession);
        }
    }

    private void doUpdatePageList(WebSession webSession) throws EvitaWebException {
        ClientProfile client = webSession.getWikiObjects().getWikiSession().getClient();
        String systemName = webSession.getSystemNameOrId();

        IDescriptor typeDescriptor = client.getTypeDescriptor(webSession);
        // The HTML page list is only refreshed when the client has a type descriptor; otherwise
        // the previous HTML list is kept.
        if(typeDescriptor != null) {
            List<String> htmlPages = DoxisUtilitiesCSB.searchAttributeValuesWhere(client.getTitleId(), typeDescriptor.getId(), "*", true, DoxisUtilitiesCSB.TIMELIMIT, webSession);
            WikiUtil.setHtmlPages(htmlPages, systemName);
        }

        List<String> allPages = DoxisUtilitiesCSB.searchAttributeValues(webSession);
        WikiUtil.setPages(allPages, systemName);

        // The timestamp is set last, so if a search throws, the old timestamp stays and the next
        // call tries the reload again.
        WikiUtil.setLastUpdate4Pages(new Date(), systemName);
    }

    public WikiPage buildWikiPage(IDocument document, WebSession webSession) throws EvitaWebException {
        // Public callers get the page content, but the current-version flag is always false.
        return buildWikiPage(document, webSession, false, true);
    }

    /*
     * Builds a wiki page from the document's descriptors; the page text is only read when fillContent is set.
     */
    private WikiPage buildWikiPage(IDocument document, WebSession webSession, boolean currentVersion, boolean fillContent) throws EvitaWebException {
        // Topic, namespace, custom namespace and wikiform ID come from the client profile's
        // descriptors. Categories and aliases are read only when the document carries those
        // descriptors.
        WikiPage wikiPage = new WikiPage();

        ClientProfile client = webSession.getWikiObjects().getWikiSession().getClient();
        wikiPage.setTopic(DoxisConverter.getDescriptorValue(client.getTitelDescriptor(), document));
        wikiPage.setNamespace(DoxisConverter.getDescriptorValue(client.getNameSpaceDescriptor(), document));
        wikiPage.setCustomNamespace(DoxisConverter.getDescriptorValue(client.getCustomNameSpaceDescriptor(), document));
        wikiPage.setWikiformId(DoxisConverter.getDescriptorValue(client.getWikiformIdDescriptor(), document));

        IDescriptor categoryDescriptor = client.getCategoryDescriptor();
        IValueDescriptor categoryValueDescriptor = document.getDescriptor(categoryDescriptor);

        if (categoryValueDescriptor != null) {
            IValue[] values = categoryValueDescriptor.getValues();
            // Every value of a multi-valued category descriptor becomes its own category.
            for (IValue value : values) {
                wikiPage.addCategory(value.getStringRepresentation());
            }
        }

        IDescriptor aliasDescriptor = client.getAliasDescriptor();
        IValueDescriptor aliasValueDescriptor = document.getDescriptor(aliasDescriptor);
        if (aliasValueDescriptor != null) {
            IValue[] values = aliasValueDescriptor.getValues();
            for (IValue value : values) {
                wikiPage.addAlias(value.getStringRepresentation());
            }
        }

        if (fillContent) {
            String pageText = "";
            IDocumentPart wikiDocumentPart = DoxisUtilities.getIDocumentPart(document, REPRESENTATION_DESC, webSession);
            // A document without the content part gets empty text rather than an error.
            if (wikiDocumentPart != null) {
                try (InputStream inputStream = wikiDocumentPart.getRawDataAsStream()) {
                    // Read in buffers of 65535 bytes; the whole text is then decoded at once.
                    byte[] buffer = new byte[65535];
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int readIn = -1;
                    while ((readIn = inputStream.read(buffer)) != -1) {
                        bytes.write(buffer, 0, readIn);
                    }
                    byte[] content = bytes.toByteArray();
                    // Bytes that fail the UTF-8 check are decoded with the platform default
                    // charset; valid ones are decoded as UTF-8.
                    if (!ServletUtil.validUTF8(content)) {
                        pageText = new String(content);
                    }else {
                        pageText = new String(content, "UTF-8");
                    }
                } catch (IOException e) {
                    throw new EvitaWebException(e);
                }
            }
            wikiPage.setText(pageText);
        }

        wikiPage.setContentType(WikiUtil.getContentType(webSession, document));

        wikiPage.setVersion(document.getVersionNo());

        wikiPage.setDocument(document);
        wikiPage.setDocumentId(document.getDocumentID().getID());
        wikiPage.setReleaseStatus(document.getReleaseStatus());

        
        String attributeName;
        // Each descriptor that WikiUtil does not count as standard is copied as a page attribute
        // under its name. With a multi-value type of 0, one string is read; otherwise the whole
        // string array is read. A null value leaves the attribute unset.
        for (IValueDescriptor descriptor : document.getDescriptorList()){
            if (WikiUtil.isStandardDescriptor(webSession, descriptor)) {
                continue;
            }

            attributeName = descriptor.getName();
            if (descriptor.getMultiValueType() == 0 ) {
                String descriptorValue = DoxisConverter.getDescriptorValue(descriptor, document);
                if (descriptorValue != null) {
                    wikiPage.setAttribute(attributeName, descriptorValue);
                }
            } else {
                String[] descriptorValues = descriptor.getStringValues();
                if (descriptorValues != null)
                    wikiPage.setAttribute(attributeName, descriptorValues);

            }

        }

        // The author comes from the OwnerID descriptor; buildDocumentInfos later sets the user
        // separately, from the document's creator.
        String creatorId = DoxisConverter.getDescriptorValue(DoxisUtilities.getDescriptor(DESC_ID_OWNERID, webSession), document);
        wikiPage.setAuthor(webSession.getDMSSession().getDocumentServer().getUser(webSession.getDMSSession().getSession(), creatorId));

        Date lastModified = DoxisConverter.getDateDescriptorValue(DoxisUtilities.getDescriptor(DESC_ID_DATE, webSession), document);
        // The date is formatted with the session locale and the user's preferred date format.
        wikiPage.setLastModified(DateTimeLocale.getDateTime(webSession.getLocalization().getLocale(), lastModified,
                webSession.getUserPreferences().getDateFormat(), true, false));

        wikiPage.setCurrentVersion(currentVersion);

        // One more server call per page finds the newest version; the flag is set by comparing
        // version numbers, not document IDs.
        IDocument newestVersion = webSession.getDMSSession().getDocumentServer().searchDocumentVersion(
                webSession.getDMSSession().getSession(), document, VersionIdentifier.NEWEST_VERSION);
        if (!document.getVersionNo().equals(newestVersion.getVersionNo())) {
            wikiPage.setNewestVersion(false);
        } else {
            wikiPage.setNewestVersion(true);
        }

        wikiPage.setVersionComment(document.getVersionComment());
        // Each build adds the document to the most-recently-used list, history entries included.
        FavoriteHelper.addDocument2MRUList(webSession, document);

        buildDocumentInfos(wikiPage, document, webSession);
        return wikiPage;
    }

    private WikiPage buildDefaultWikiPage(String topic, String namespace, String customNamespace, WebSession webSession) {
        // A null topic gives null and not a placeholder.
        if (topic == null) return null;
        WikiPage page = null;
            if (page == null) {
                page = new WikiPage();
                page.setVersion(CREATE_VERSION);
                page.setTopic(topic);
                page.setNamespace(namespace);
                page.setCustomNamespace(customNamespace);
                // The placeholder text is the localized missing-content message, and
                // CREATE_VERSION marks the page as not yet archived.
                page.setText(webSession.getLocalization().getLocaleString("wiki.page.content.missing"));
            }

        return page;
    }

	private WikiPage buildDisambiguationPage(String topic, String namespace, List<IDocument> documents, WebSession webSession) throws EvitaWebException {
		WikiPage wikiPage = new WikiPage();
		wikiPage.setTopic(topic);
		wikiPage.setNamespace(namespace);
		
		// The HashSet removes documents that are equal under IDocument equality before the titles
		// are gathered.
		Set<IDocument> pageWithThisTitleAndNamespace = new HashSet<>(documents);
		Session session = webSession.getWikiObjects().getWikiSession();
		
		List<String> titlesForInfoLinks = new ArrayList<>();
		String titleColumn = session.getClient().getTitleId();
		for (IDocument disambiguationPageDocument : pageWithThisTitleAndNamespace) {
			IDescriptor titleDescriptor = DoxisUtilities.getDescriptor(titleColumn, webSession);			
			String pageTitle = DoxisConverter.getDescriptorValue(titleDescriptor,disambiguationPageDocument);
			titlesForInfoLinks.add(pageTitle);
		}
		/*
		 * Liste sortieren
		 */
		Collections.sort(titlesForInfoLinks, String.CASE_INSENSITIVE_ORDER);
		/*
		 * Für jeden Eintrag einen Infolink hinzufügen
		 */
		StringBuilder titleLinks = new StringBuilder();
		for (String title: titlesForInfoLinks) {
			// Each title becomes one bullet line with a piped wiki link. Topic "Java" and title
			// "Java language" give "* [[Java language|Java (Java language)]]".
			titleLinks.append("* [[" + title + "|" + topic + " (" + title + ")]]\n");
		}
		wikiPage.setText(titleLinks.toString());
		return wikiPage;
	}

    public static WikiImage buildWikiImage(String topic, IDocument document, int maxDimension, WebSession webSession) throws EvitaWebException {
        // Callers outside the class always get images flagged as the current version.
        return buildWikiImage(topic, document, maxDimension, true, webSession);
    }

    private static WikiImage buildWikiImage(String topic, IDocument document, int maxDimension, boolean currentVersion, WebSession webSession) throws EvitaWebException {
        try {
            byte[] imgBuffer = DoxisUtilities.getRawWikiDocumentPart(document, REPRESENTATION_DESC, webSession);
            // A missing content part gives null, which callers must handle.
            if (imgBuffer == null) return null;

            BufferedImage bufferedImage = ImageUtil.byteArraytoBufferedImage(imgBuffer);
            int height = bufferedImage.getHeight();
            int width = bufferedImage.getWidth();
            long fileSize = DoxisUtilities.getDocumentFileSize(document, REPRESENTATION_DESC, webSession);
            String fileExtension = topic.substring(topic.lastIndexOf('.') + 1);
            // "jpg" is mapped to "jpeg" so the MIME type becomes "image/jpeg"; "png" gives
            // "image/png" unchanged.
            if("jpg".equals(fileExtension)) {
                fileExtension = "jpeg";
            }
            String mimeType = "image/" + fileExtension;

            WikiImage wikiImage = new WikiImage(topic, null, mimeType, fileSize, fileExtension, true, document.getArchiveClass().getID());
            wikiImage.setBufferedImage(bufferedImage);
            wikiImage.setHeight(height);
            wikiImage.setWidth(width);
            wikiImage.setMaxDimension(maxDimension);
            wikiImage.setCurrentVersion(currentVersion);
            wikiImage.setVersionComment(document.getVersionComment());
            FavoriteHelper.addDocument2MRUList(webSession, document);

            // ImageUtil.initializeImage receives the max dimension and sub-session name, and its
            // result, not the raw WikiImage, is returned.
            return ImageUtil.initializeImage(wikiImage, maxDimension, webSession.getSubSessionName());
        } catch (RuntimeException | IOException e) {
            // Runtime failures, such as unreadable image bytes, are wrapped in EvitaWebException
            // like I/O errors.
            throw new EvitaWebException(e);
        }
    }

    private static void buildDocumentInfos(Document doc, IDocument document, WebSession webSession) {
        // Copies the ID, document, archive class and creator's user onto any Document subtype, so
        // pages and images share these fields.
        doc.setID(document.getDocumentID().getID());
        doc.setDocument(document);
        doc.setArchiveClassId(document.getArchiveClass().getID());
        doc.setUser(webSession.getDMSSession().getDocumentServer().getUser(webSession.getDMSSession().getSession(),document.getCreator().getUserID()));
    }

    
    public WikiPage getPageFromProvider(WikiPageInfo wikiPageInfo, WikiModelView model, String topic, String version) throws EvitaWebException {
		WikiPage wikiPage;
		WebSession webSession = model.getWebSession();
		// The stored document is resolved by document ID or, failing that, by topic, namespace and
		// custom namespace.
		IDocument defaultDoc = DoxisUtilities.getDocumentFromIdOrSearchTerm(webSession, model.getTabSession(), wikiPageInfo.getDocid(), wikiPageInfo.getTopic(), wikiPageInfo.getNamespace(), wikiPageInfo.getCustomNamespace());
        
        // The "newest" version string replaces the resolved document with its newest version
        // before any alias check.
        if("newest".equals(version)) {
		    defaultDoc = webSession.getDMSSession().getDocumentServer().searchDocumentVersion(webSession.getDMSSession().getSession(), defaultDoc, VersionIdentifier.NEWEST_VERSION);
			
		}
		IDescriptor aliasDescriptor = webSession.getWikiObjects().getWikiSession().getClient().getAliasDescriptor();
		String searchTerm = wikiPageInfo.getTopic();
		// A non-empty redirect source is searched as the alias instead of the topic, so the alias
		// lookup follows the link the user came from.
		if(wikiPageInfo.getRedirectFrom() != null && !"".equals(wikiPageInfo.getRedirectFrom())) {
			searchTerm = wikiPageInfo.getRedirectFrom();
		}
		List<IDocument> aliasDocs = DoxisUtilities.searchDocumentsByDescriptor(aliasDescriptor, searchTerm, webSession);
		// No alias result gives the normal page, or a placeholder when no document was found.
		if(aliasDocs == null) { // kein Alias
		    wikiPage = Environment.getProvider().getPage(wikiPageInfo.getTopic(), wikiPageInfo.getNamespace(), wikiPageInfo.getCustomNamespace(), defaultDoc, webSession);
		} else if(defaultDoc == null && aliasDocs.size() == 1) {
		    // Alias gefunden, und KEIN andere Seite mit dem Suchbegriff als richtigem Titel
		    wikiPage = Environment.getProvider().getPage(wikiPageInfo.getTopic(), wikiPageInfo.getNamespace(), "", aliasDocs.get(0), webSession);
		    wikiPage.setRedirect(true);
		} else if(! wikiPageInfo.isDisambiguation() && aliasDocs.size() + (defaultDoc == null ? 0 : 1) > 1) {
			if(defaultDoc == null) {
				wikiPage = Environment.getProvider().getPage(wikiPageInfo.getTopic(), wikiPageInfo.getNamespace(), "", aliasDocs.get(0), webSession);
			} else {
				wikiPage = Environment.getProvider().getPage(wikiPageInfo.getTopic(), wikiPageInfo.getNamespace(), "", defaultDoc, webSession);
			}
			wikiPage.setRedirect(defaultDoc == null); // nur dann echte Weiterleitung, wenn die Seite nicht existiert
			wikiPage.setDisambiguation(true);
		} else {
			// Mehr als ein verschiedenes Dokument mit dem Titel -> Begriffsklärung
			wikiPage = Environment.getProvider().getDisambiguationPage(wikiPageInfo.getTopic(), wikiPageInfo.getNamespace(), aliasDocs, webSession);
		}
		if(topic != null
				&& !"".equals(topic)) {
			// A non-empty topic argument is stored as the "highlighting" attribute of the page.
			wikiPage.setAttribute("highlighting", topic);
		}
		return wikiPage;
    }
    
}

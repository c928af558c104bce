/*
 * Stand-in for the document server's client API: the in-memory document server, one per web app and
 * shared by all sessions. Its metadata comes from the classpath resource documentserver.properties.
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDatabase;
import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDescriptorProfile;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentHitList;
import com.sytavia.blueline.IDocumentImportFilter;
import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IFulltextEngine;
import com.sytavia.blueline.IGlobalSettings;
import com.sytavia.blueline.IMetaDataConnector;
import com.sytavia.blueline.IQueryParameter;
import com.sytavia.blueline.ISerClassFactory;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IUser;
import com.sytavia.blueline.VersionIdentifier;
import com.sytavia.blueline.metaDataComponents.IArchiveClass;
import com.sytavia.blueline.metaDataComponents.IQueryClass;
import com.sytavia.blueline.metaDataComponents.IQuickSearchDefinition;
import com.sytavia.blueline.metaDataComponents.IQuickSearchShortcutDefinition;
import com.sytavia.blueline.security.ISecurityManager;
import com.sytavia.sedna.client.SEDNASession;
import com.sytavia.sedna.client.model.AttributeDefinition;
import com.sytavia.sedna.client.model.SchemaType;
import com.sytavia.sedna.client.schemaservice.SchemaService;
import com.sytavia.sedna.client.searchservice.SearchService;
import com.sytavia.sedna.client.searchservice.SearchServiceException;

import de.serac.bluelineimpl.interfaces.ILockDescriptor;

public class DocumentServer implements IDocumentServer, ISecurityManager, IMetaDataConnector, IGlobalSettings, SearchService, SchemaService {
	/** The settings resource on the classpath. */
	public static final String SETTINGS = "documentserver.properties";
	/** Lock states answered by Session.isLocked. */
	public static final int UNLOCKED = 0;
	public static final int LOCKED_BY_ME = 1;
	public static final int LOCKED_BY_OTHER = 2;

	private static final Pattern SELECT = Pattern.compile(
			"\\s*SELECT\\s+distinct\\s+(\\S+)\\s+FROM\\s+(\\S+)\\s+WHERE\\s+(\\S+)\\s+LIKE\\s+'((?:[^']|'')*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
	private static final int SNIPPET_CONTEXT = 80;

	private static DocumentServer instance;

	private final Metadata meta;
	private final ClassFactory factory;
	private final IFulltextEngine fulltextEngine = new IFulltextEngine() {
	};
	/** All documents, each with its versions. */
	private final List<Document.Record> records = new ArrayList<Document.Record>();
	private final AtomicLong versionIds = new AtomicLong();
	private final AtomicLong sessionIds = new AtomicLong();

	public static synchronized DocumentServer getInstance() {
		if (instance == null) {
			instance = new DocumentServer(new Metadata(SETTINGS));
		}
		return instance;
	}

	DocumentServer(Metadata meta) {
		this.meta = meta;
		this.factory = new ClassFactory(meta);
	}

	/** Signs a configured user in (no password); throws BlueLineException for an unknown login. */
	public Session login(String userLogin) {
		Metadata.User user = userLogin == null ? null : meta.userByLogin(userLogin);
		if (user == null) {
			throw new BlueLineException("Unknown user: " + userLogin);
		}
		return new Session(this, user, "S" + sessionIds.incrementAndGet(), new SEDNASession(this, this));
	}

	/** The descriptor profile with this id, or null. */
	public IDescriptorProfile getDescriptorProfile(String id) {
		return meta.profiles.get(id);
	}

	/** The full-text engine (there is one). */
	public IFulltextEngine getDefaultFulltextEngine() {
		return fulltextEngine;
	}

	IDatabase database(String id) {
		return id == null ? null : meta.databases.get(id);
	}

	// --- descriptors and metadata ---

	public IDescriptor getDescriptor(String id, ISession session) {
		Descriptor d = id == null ? null : meta.descriptors.get(id);
		return d == null || d.internal ? null : d;
	}

	public IDescriptor getInternalDescriptor(ISession session, String id) {
		Descriptor d = id == null ? null : meta.descriptors.get(id);
		return d != null && d.internal ? d : null;
	}

	public IDescriptor getDescriptorForName(ISession session, String name) {
		Descriptor ignoringCase = null;
		for (Descriptor d : meta.descriptors.values()) {
			if (d.name.equals(name)) {
				return d;
			}
			if (ignoringCase == null && d.name.equalsIgnoreCase(name)) {
				ignoringCase = d;
			}
		}
		return ignoringCase;
	}

	public ISerClassFactory getClassFactory() {
		return factory;
	}

	public IArchiveClass getArchiveClass(String id, ISession session) {
		return id == null ? null : meta.archiveClasses.get(id);
	}

	public IArchiveClass[] getArchiveClasses(ISession session) {
		return meta.archiveClasses.values().toArray(new IArchiveClass[0]);
	}

	public IDocumentImportFilter getDocumentImportFilter(int type) {
		if (type != Content.FILTER_FILE) {
			throw new BlueLineException("Unknown import filter type: " + type);
		}
		return new Content.ImportFilter();
	}

	public ISecurityManager getSecurityManager() {
		return this;
	}

	public IMetaDataConnector getMetaDataConnector(ISession session) {
		return this;
	}

	public IGlobalSettings getGlobalSettings(ISession session) {
		return this;
	}

	public IQuickSearchDefinition[] getQuickSearchDefinitions() {
		return meta.quickSearches.values().toArray(new IQuickSearchDefinition[0]);
	}

	public String getMainQuickSearchDefinitionId() {
		return meta.mainQuickSearchId;
	}

	public IUser getUser(ISession session, String userId) {
		return userId == null ? null : meta.users.get(userId);
	}

	public IQueryClass getQueryClass(String id, ISession session) {
		return id == null ? null : meta.queryClasses.get(id);
	}

	public IQueryClass getQueryClassByName(ISession session, String name) {
		for (Metadata.QueryClass qc : meta.queryClasses.values()) {
			if (qc.name.equalsIgnoreCase(name)) {
				return qc;
			}
		}
		return null;
	}

	public IQueryClass[] getQueryClasses(ISession session) {
		return meta.queryClasses.values().toArray(new IQueryClass[0]);
	}

	public void logout(ISession session) {
		if (session instanceof Session) {
			synchronized (this) {
				for (Document.Record r : records) {
					if (session.getId().equals(r.lockSession)) {
						r.lockOwner = null;
						r.lockSession = null;
					}
				}
			}
			((Session) session).invalidate();
		}
	}

	// --- rights ---

	public boolean hasRight(ISession session, IDatabase database, long right) {
		return right(session, database.getDatabaseID(), right);
	}

	public boolean hasRight(ISession session, IArchiveClass archiveClass, long right) {
		return right(session, archiveClass.getID(), right);
	}

	public boolean hasRight(ISession session, IQuickSearchDefinition definition, long right) {
		return right(session, definition.getID(), right);
	}

	public boolean hasRight(ISession session, IQuickSearchShortcutDefinition shortcut, long right) {
		return right(session, shortcut.getID(), right);
	}

	private boolean right(ISession session, String objectId, long right) {
		return session != null && session.isValid() && meta.hasRight(session.getUser(), objectId, right);
	}

	// --- documents ---

	public void archiveDocument(IDocument document, ISession session, boolean flag) {
		archiveDocument(document, session, flag, 0);
	}

	public synchronized void archiveDocument(IDocument document, ISession session, boolean flag, int releaseStatus) {
		Document doc = own(document);
		if (doc.id != null) {
			throw new BlueLineException("Document version " + doc.id + " is already archived");
		}
		checkSession(session);
		Document previous = null;
		if (doc.record == null) {
			doc.record = new Document.Record();
			records.add(doc.record);
		} else {
			previous = doc.record.newest();
			if (doc.record.lockOwner != null && !doc.record.lockOwner.equals(session.getUser().getUserID())) {
				throw new BlueLineException("Document " + previous.id + " is locked by user " + doc.record.lockOwner);
			}
		}
		Date now = new Date();
		doc.id = "D" + versionIds.incrementAndGet();
		doc.versionNo = nextVersionNo(previous == null ? null : previous.versionNo, releaseStatus);
		doc.releaseStatus = releaseStatus;
		doc.creator = session.getUser();
		if (doc.documentDate == null) {
			doc.documentDate = now;
		}
		doc.setInternal(meta.descriptors.get("CreationDate"), now);
		doc.setInternal(meta.descriptors.get("OwnerID"), session.getUser().getUserID());
		doc.setInternal(meta.descriptors.get("ClassID"), doc.archiveClass.id);
		if (doc.getDescriptor(meta.descriptors.get("UUID")) == null) {
			doc.setInternal(meta.descriptors.get("UUID"), UUID.randomUUID().toString());
		}
		doc.record.versions.add(doc);
		// Checking a new version in ends its author's lock.
		doc.record.lockOwner = null;
		doc.record.lockSession = null;
	}

	/** Released versions count up the major number, unreleased ones the minor number. */
	private static String nextVersionNo(String previous, int releaseStatus) {
		int major = 0;
		int minor = 0;
		if (previous != null) {
			String[] parts = previous.split("\\.");
			major = Integer.parseInt(parts[0]);
			minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		}
		return releaseStatus == 0 ? (major + 1) + ".0" : major + "." + (minor + 1);
	}

	public synchronized IDocument getNewDocumentVersion(IDocument document, ISession session) {
		Document doc = own(document);
		if (doc.record == null) {
			throw new BlueLineException("Document is not archived yet");
		}
		return doc.record.newest().nextVersion();
	}

	public synchronized IDocument getDocument4ID(String id, ISession session) {
		if (id == null) {
			return null;
		}
		for (Document.Record r : records) {
			for (Document d : r.versions) {
				if (id.equals(d.id)) {
					return d;
				}
			}
		}
		return null;
	}

	public synchronized IDocumentHitList searchAllVersions(IDocument document, ISession session) {
		Document doc = own(document);
		return new HitList(doc.record == null ? Collections.<Document> emptyList() : new ArrayList<Document>(doc.record.versions));
	}

	public synchronized IDocument searchDocumentVersion(ISession session, IDocument document, VersionIdentifier version) {
		if (document == null) {
			return null;
		}
		Document doc = own(document);
		if (version != VersionIdentifier.NEWEST_VERSION) {
			throw new BlueLineException("Unknown version identifier: " + version);
		}
		return doc.record == null ? null : doc.record.newest();
	}

	/** The newest versions of the other documents whose titles the settings' references link to this document's title. */
	public synchronized IDocument[] getReferencedDocuments(ISession session, IDocument document, boolean flag1, boolean flag2) {
		Document doc = own(document);
		Descriptor title = meta.descriptors.get("Title");
		Object ownTitle = firstValue(doc, title);
		List<IDocument> out = new ArrayList<IDocument>();
		for (List<String> titles : meta.references) {
			if (!titles.contains(ownTitle)) {
				continue;
			}
			for (Document.Record r : records) {
				if (r != doc.record && titles.contains(firstValue(r.newest(), title))) {
					out.add(r.newest());
				}
			}
		}
		return out.toArray(new IDocument[0]);
	}

	private static Document own(IDocument document) {
		if (!(document instanceof Document)) {
			throw new BlueLineException("Not a document of this server: " + document);
		}
		return (Document) document;
	}

	private static void checkSession(ISession session) {
		if (session == null || !session.isValid()) {
			throw new BlueLineException("No valid session");
		}
	}

	// --- locks ---

	synchronized ILockDescriptor lockState(Session session, IDocument document) {
		Document.Record r = document instanceof Document ? ((Document) document).record : null;
		final String owner = r == null ? null : r.lockOwner;
		final int state = owner == null ? UNLOCKED : owner.equals(session.getUser().getUserID()) ? LOCKED_BY_ME : LOCKED_BY_OTHER;
		return new ILockDescriptor() {
			public int getLockState() {
				return state;
			}

			public String getLockOwner() {
				return owner;
			}
		};
	}

	synchronized void lock(Session session, IDocument document) {
		checkSession(session);
		Document.Record r = own(document).record;
		if (r == null) {
			throw new BlueLineException("Document is not archived yet");
		}
		String user = session.getUser().getUserID();
		if (r.lockOwner != null && !r.lockOwner.equals(user)) {
			throw new BlueLineException("Document " + r.newest().id + " is locked by user " + r.lockOwner);
		}
		r.lockOwner = user;
		r.lockSession = session.getId();
	}

	// --- queries ---

	public IDocumentHitList query(IQueryParameter parameter, ISession session) {
		if (!(parameter instanceof QueryParameter)) {
			throw new BlueLineException("Not a query parameter of this server: " + parameter);
		}
		checkSession(session);
		final QueryParameter p = (QueryParameter) parameter;
		Set<String> dbIds = databaseIds(p.databaseNames == null ? null : Arrays.asList(p.databaseNames));
		List<Expression> conditions = p.allConditions();
		boolean hotSpots = p.hotSpots();
		List<Document> hits = new ArrayList<Document>();
		List<Set<String>> hitWords = new ArrayList<Set<String>>();
		synchronized (this) {
			for (Document d : live(dbIds, p.from, p.to)) {
				Set<String> words = new LinkedHashSet<String>();
				boolean ok = true;
				for (Expression e : conditions) {
					if (!e.matches(d, words)) {
						ok = false;
						break;
					}
				}
				if (ok) {
					hits.add(d);
					hitWords.add(words);
				}
			}
		}
		final List<Document> order = new ArrayList<Document>(hits);
		Collections.sort(order, new Comparator<Document>() {
			public int compare(Document a, Document b) {
				if (p.orderBy != null) {
					for (int i = 0; i < p.orderBy.keys.size(); i++) {
						int c = compareValues(a, b, p.orderBy.keys.get(i));
						if (c != 0) {
							return p.orderBy.ascending.get(i).booleanValue() ? c : -c;
						}
					}
				}
				// Newest documents first.
				int c = b.documentDate.compareTo(a.documentDate);
				return c != 0 ? c : Long.valueOf(b.id.substring(1)).compareTo(Long.valueOf(a.id.substring(1)));
			}
		});
		int limit = p.limit();
		List<Document> result = limit > 0 && order.size() > limit ? order.subList(0, limit) : order;
		HitList list = new HitList(result);
		if (hotSpots) {
			for (Document d : result) {
				Set<String> words = hitWords.get(hits.indexOf(d));
				list.setHotSpot(d, snippet(d.fullText(), words), words.toArray(new String[0]));
			}
		}
		return list;
	}

	/** Database ids for names; all databases for null. Null names are skipped, unknown ones rejected. */
	private Set<String> databaseIds(List<String> names) {
		Set<String> ids = new HashSet<String>();
		if (names == null) {
			ids.addAll(meta.databases.keySet());
			return ids;
		}
		for (String name : names) {
			if (name == null || name.trim().length() == 0) {
				continue;
			}
			Metadata.Database db = meta.databaseByName(name.trim());
			if (db == null) {
				throw new BlueLineException("Unknown database: " + name);
			}
			ids.add(db.id);
		}
		return ids;
	}

	/** Current, not removed versions in these databases, with a document date within [from, to]. */
	private List<Document> live(Set<String> dbIds, Date from, Date to) {
		List<Document> out = new ArrayList<Document>();
		for (Document.Record r : records) {
			Document d = r.newest();
			if (!d.removed && dbIds.contains(d.database.id) && (from == null || !d.documentDate.before(from))
					&& (to == null || !d.documentDate.after(to))) {
				out.add(d);
			}
		}
		return out;
	}

	private static int compareValues(Document a, Document b, Descriptor key) {
		Object va = firstValue(a, key);
		Object vb = firstValue(b, key);
		if (va == null || vb == null) {
			return va == null ? (vb == null ? 0 : 1) : -1;
		}
		if (va instanceof Date && vb instanceof Date) {
			return ((Date) va).compareTo((Date) vb);
		}
		if (va instanceof Long && vb instanceof Long) {
			return ((Long) va).compareTo((Long) vb);
		}
		return va.toString().compareToIgnoreCase(vb.toString());
	}

	private static Object firstValue(Document d, Descriptor key) {
		ValueDescriptor vd = (ValueDescriptor) d.getDescriptor(key);
		return vd == null || vd.values().isEmpty() ? null : vd.values().get(0).raw();
	}

	/** Text around the first matched word, or "" when nothing matched. */
	private static String snippet(String text, Set<String> words) {
		int at = -1;
		String word = null;
		for (String w : words) {
			Matcher m = Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(w) + "(?![\\p{L}\\p{N}_])").matcher(text);
			if (m.find() && (at < 0 || m.start() < at)) {
				at = m.start();
				word = w;
			}
		}
		if (at < 0) {
			return "";
		}
		int start = Math.max(0, at - SNIPPET_CONTEXT);
		int end = Math.min(text.length(), at + word.length() + SNIPPET_CONTEXT);
		return (start > 0 ? "..." : "") + text.substring(start, end).replaceAll("\\s+", " ").trim() + (end < text.length() ? "..." : "");
	}

	// --- search service and schema service of the search session ---

	public List<String> searchAttributeValues(String sql, boolean includeEmpty, SchemaType type, Date from, Date to, int timeLimit)
			throws SearchServiceException {
		Matcher m = sql == null ? null : SELECT.matcher(sql);
		if (m == null || !m.matches()) {
			throw new SearchServiceException("Unsupported statement: " + sql);
		}
		Descriptor selected = byShortName(m.group(1));
		Descriptor where = byShortName(m.group(3));
		if (selected == null || where == null) {
			throw new SearchServiceException("Unknown attribute in statement: " + sql);
		}
		Set<String> dbIds;
		try {
			dbIds = databaseIds(Arrays.asList(m.group(2).split(",")));
		} catch (BlueLineException e) {
			throw new SearchServiceException(e.getMessage(), e);
		}
		Expression condition = new Expression.Compare(where, "LIKE", Collections.singletonList(m.group(4).replace("''", "'")));
		Set<String> distinct = new LinkedHashSet<String>();
		synchronized (this) {
			for (Document d : live(dbIds, from, to)) {
				if (condition.matches(d, new HashSet<String>())) {
					ValueDescriptor vd = (ValueDescriptor) d.getDescriptor(selected);
					if (vd != null) {
						for (String s : vd.getStringValues()) {
							if (s.length() > 0) {
								distinct.add(s);
							}
						}
					}
				}
			}
		}
		List<String> values = new ArrayList<String>(distinct);
		Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
		return values;
	}

	private Descriptor byShortName(String shortName) {
		for (Descriptor d : meta.descriptors.values()) {
			if (d.shortName.equalsIgnoreCase(shortName)) {
				return d;
			}
		}
		return null;
	}

	public AttributeDefinition findAttributeDefinition(String name) {
		Descriptor d = name == null ? null : meta.descriptors.get(name);
		return d == null ? null : new AttributeDefinition(d.shortName);
	}
}

/*
 * Stand-in for the document server's client API: the server's metadata (descriptors, profiles, databases,
 * archive classes, users, quick searches, query classes, withheld rights, references between documents), read
 * from documentserver.properties.
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDatabase;
import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDescriptorProfile;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.IUser;
import com.sytavia.blueline.metaDataComponents.IArchiveClass;
import com.sytavia.blueline.metaDataComponents.IQueryClass;
import com.sytavia.blueline.metaDataComponents.IQueryDlg;
import com.sytavia.blueline.metaDataComponents.IQuickSearchDefinition;
import com.sytavia.blueline.metaDataComponents.IQuickSearchShortcutDefinition;
import com.sytavia.blueline.metaDataComponents.IResultControl;
import com.sytavia.blueline.metaDataComponents.IResultDlg;

class Metadata {
	final Map<String, Descriptor> descriptors = new LinkedHashMap<String, Descriptor>();
	final Map<String, Profile> profiles = new LinkedHashMap<String, Profile>();
	final Map<String, Database> databases = new LinkedHashMap<String, Database>();
	final Map<String, ArchiveClass> archiveClasses = new LinkedHashMap<String, ArchiveClass>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, QuickSearch> quickSearches = new LinkedHashMap<String, QuickSearch>();
	final Map<String, QueryClass> queryClasses = new LinkedHashMap<String, QueryClass>();
	final Set<String> withheldRights = new HashSet<String>();
	/** Documents linked to each other, each link a list of their titles. */
	final List<List<String>> references = new ArrayList<List<String>>();
	String mainQuickSearchId;

	private final Properties p = new Properties();

	Metadata(String resource) {
		InputStream in = Metadata.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new BlueLineException("Document server settings not found: " + resource);
		}
		try {
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new BlueLineException("Cannot read document server settings " + resource, e);
		}
		for (String id : list("descriptors")) {
			addDescriptor(id, false);
		}
		for (String id : list("internalDescriptors")) {
			addDescriptor(id, true);
		}
		for (String id : list("profiles")) {
			String[] ids = list("profile." + id + ".descriptors");
			for (String d : ids) {
				descriptor(d);
			}
			profiles.put(id, new Profile(id, ids));
		}
		for (String id : list("databases")) {
			databases.put(id, new Database(id, get("database." + id + ".name", id)));
		}
		for (String id : list("archiveClasses")) {
			String[] profileIds = list("archiveClass." + id + ".profiles");
			List<String> descIds = new ArrayList<String>();
			for (String pid : profileIds) {
				if (!profiles.containsKey(pid)) {
					throw new BlueLineException("Archive class " + id + ": unknown profile " + pid);
				}
				for (String d : profiles.get(pid).descriptorIds) {
					descIds.add(d);
				}
			}
			archiveClasses.put(id, new ArchiveClass(id, profileIds, descIds.toArray(new String[0]), databaseIds("archiveClass." + id + ".databases")));
		}
		for (String id : list("users")) {
			users.put(id, new User(id, get("user." + id + ".login", id)));
		}
		for (String id : list("quickSearches")) {
			String k = "quickSearch." + id + ".";
			List<Shortcut> shortcuts = new ArrayList<Shortcut>();
			for (String sid : list(k + "shortcuts")) {
				String sk = "shortcut." + sid + ".";
				String descId = get(sk + "descriptor", null);
				shortcuts.add(new Shortcut(sid, get(sk + "shortcut", sid), descId == null ? null : descriptor(descId),
						optionalList(sk + "databases"), !"false".equalsIgnoreCase(get(sk + "useDefaultClassIds", "true")),
						optionalList(sk + "classes"), get(sk + "operator", "="), Integer.parseInt(get(sk + "hitLimitThreshold", "100"))));
			}
			quickSearches.put(id, new QuickSearch(id, databaseIds(k + "databases"), optionalList(k + "classes"),
					shortcuts.toArray(new Shortcut[0]), resultDlg(k + "resultColumns")));
		}
		mainQuickSearchId = get("mainQuickSearch", null);
		for (String id : list("queryClasses")) {
			String k = "queryClass." + id + ".";
			queryClasses.put(id, new QueryClass(id, get(k + "name", id), databaseIds(k + "databases"), date(get(k + "from", "")),
					date(get(k + "to", "")), Long.parseLong(get(k + "timeLimit", "60")), Integer.parseInt(get(k + "maxHits", "500")),
					Integer.parseInt(get(k + "hitLimitThreshold", "500")), resultDlg(k + "resultColumns")));
		}
		for (String r : list("rights.withheld")) {
			withheldRights.add(r);
		}
		for (String r : list("references")) {
			references.add(Arrays.asList(r.split("\\s*\\|\\s*")));
		}
	}

	private String get(String key, String def) {
		String v = p.getProperty(key);
		return v == null || v.trim().length() == 0 ? def : v.trim();
	}

	private String[] list(String key) {
		String v = get(key, "");
		if (v.length() == 0) {
			return new String[0];
		}
		String[] parts = v.split("\\s*,\\s*");
		return parts;
	}

	private String[] optionalList(String key) {
		return get(key, null) == null ? null : list(key);
	}

	private void addDescriptor(String id, boolean internal) {
		String k = "descriptor." + id + ".";
		String name = get(k + "name", id);
		descriptors.put(id, new Descriptor(id, name, get(k + "displayString", name), Integer.parseInt(get(k + "type", "10")),
				Integer.parseInt(get(k + "length", "255")), "true".equalsIgnoreCase(get(k + "multiValue", "false")),
				"true".equalsIgnoreCase(get(k + "fulltext", "false")), get(k + "shortName", name), get(k + "queryLiteral", name), internal));
	}

	private Descriptor descriptor(String id) {
		Descriptor d = descriptors.get(id);
		if (d == null) {
			throw new BlueLineException("Unknown descriptor in document server settings: " + id);
		}
		return d;
	}

	private String[] databaseIds(String key) {
		String[] ids = list(key);
		for (String id : ids) {
			if (!databases.containsKey(id)) {
				throw new BlueLineException("Unknown database in document server settings: " + id + " (" + key + ")");
			}
		}
		return ids;
	}

	private ResultDlg resultDlg(String key) {
		String[] ids = optionalList(key);
		if (ids == null) {
			return null;
		}
		ResultControl[] controls = new ResultControl[ids.length];
		for (int i = 0; i < ids.length; i++) {
			controls[i] = new ResultControl(descriptor(ids[i]));
		}
		return new ResultDlg(controls);
	}

	private static Date date(String yyyyMMdd) {
		if (yyyyMMdd.length() == 0 || "0".equals(yyyyMMdd)) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd);
		} catch (ParseException e) {
			throw new BlueLineException("Bad date in document server settings: " + yyyyMMdd, e);
		}
	}

	Database databaseByName(String name) {
		for (Database db : databases.values()) {
			if (db.name.equalsIgnoreCase(name)) {
				return db;
			}
		}
		return null;
	}

	User userByLogin(String login) {
		for (User u : users.values()) {
			if (u.login.equalsIgnoreCase(login)) {
				return u;
			}
		}
		return null;
	}

	boolean hasRight(IUser user, String objectId, long right) {
		return !withheldRights.contains(user.getUserID() + ":" + objectId + ":" + right) && !withheldRights.contains("*:" + objectId + ":" + right);
	}

	static class Database implements IDatabase {
		final String id;
		final String name;

		Database(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getDatabaseName() {
			return name;
		}

		public String getDatabaseID() {
			return id;
		}
	}

	static class Profile implements IDescriptorProfile {
		final String id;
		final String[] descriptorIds;

		Profile(String id, String[] descriptorIds) {
			this.id = id;
			this.descriptorIds = descriptorIds;
		}

		public String getID() {
			return id;
		}

		public String[] getDescriptorIDs() {
			return descriptorIds.clone();
		}
	}

	static class ArchiveClass implements IArchiveClass {
		final String id;
		final String[] profileIds;
		final String[] descriptorIds;
		final String[] databaseIds;

		ArchiveClass(String id, String[] profileIds, String[] descriptorIds, String[] databaseIds) {
			this.id = id;
			this.profileIds = profileIds;
			this.descriptorIds = descriptorIds;
			this.databaseIds = databaseIds;
		}

		public String getID() {
			return id;
		}

		public String[] getAssignedDatabaseIDs() {
			return databaseIds.clone();
		}

		public String[] getAssignedDescriptorProfileIDs() {
			return profileIds.clone();
		}

		public String[] getAssignedDescriptorIDs() {
			return descriptorIds.clone();
		}
	}

	static class User implements IUser {
		final String id;
		final String login;

		User(String id, String login) {
			this.id = id;
			this.login = login;
		}

		public String getLogin() {
			return login;
		}

		public String getId() {
			return id;
		}

		public String getUserID() {
			return id;
		}
	}

	static class ResultControl implements IResultControl {
		final Descriptor descriptor;

		ResultControl(Descriptor descriptor) {
			this.descriptor = descriptor;
		}

		public String getID() {
			return descriptor.getId();
		}

		public String getLabel(ISession session) {
			return descriptor.getDisplayString(session);
		}
	}

	static class ResultDlg implements IResultDlg {
		final ResultControl[] controls;

		ResultDlg(ResultControl[] controls) {
			this.controls = controls;
		}

		public IResultControl[] getControls() {
			return controls.clone();
		}
	}

	static class Shortcut implements IQuickSearchShortcutDefinition {
		final String id;
		final String shortcut;
		final Descriptor descriptor;
		final String[] databaseIds;
		final boolean useDefaultClassIds;
		final String[] classIds;
		final String operator;
		final int hitLimitThreshold;

		Shortcut(String id, String shortcut, Descriptor descriptor, String[] databaseIds, boolean useDefaultClassIds, String[] classIds,
				String operator, int hitLimitThreshold) {
			this.id = id;
			this.shortcut = shortcut;
			this.descriptor = descriptor;
			this.databaseIds = databaseIds;
			this.useDefaultClassIds = useDefaultClassIds;
			this.classIds = classIds;
			this.operator = operator;
			this.hitLimitThreshold = hitLimitThreshold;
		}

		public String getShortcut() {
			return shortcut;
		}

		public String getID() {
			return id;
		}

		public String getDescriptorID() {
			return descriptor == null ? null : descriptor.getId();
		}

		public IDescriptor getDescriptor() {
			return descriptor;
		}

		public String[] getDatabaseIDs() {
			return databaseIds == null ? null : databaseIds.clone();
		}

		public boolean isUseDefaultClassIDs() {
			return useDefaultClassIds;
		}

		public String[] getClassIDs() {
			return classIds == null ? null : classIds.clone();
		}

		public String getOperator() {
			return operator;
		}

		public int getHitLimitThreshold() {
			return hitLimitThreshold;
		}
	}

	static class QuickSearch implements IQuickSearchDefinition {
		final String id;
		final String[] databaseIds;
		final String[] classIds;
		final Shortcut[] shortcuts;
		final ResultDlg resultDlg;

		QuickSearch(String id, String[] databaseIds, String[] classIds, Shortcut[] shortcuts, ResultDlg resultDlg) {
			this.id = id;
			this.databaseIds = databaseIds;
			this.classIds = classIds;
			this.shortcuts = shortcuts;
			this.resultDlg = resultDlg;
		}

		public String getID() {
			return id;
		}

		public String[] getDatabaseIDs() {
			return databaseIds.clone();
		}

		public String[] getClassIDs() {
			return classIds == null ? null : classIds.clone();
		}

		public IQuickSearchShortcutDefinition[] getQuickSearchShortcutDefinitions() {
			return shortcuts.clone();
		}

		public IResultDlg getResultDlg() {
			return resultDlg;
		}
	}

	/** A query class and its query dialog (the host obtains the dialog by casting the class to IQueryDlg). */
	static class QueryClass implements IQueryClass, IQueryDlg {
		final String id;
		final String name;
		final String[] databaseIds;
		final Date from;
		final Date to;
		final long timeLimit;
		final int maxHits;
		final int hitLimitThreshold;
		final ResultDlg resultDlg;

		QueryClass(String id, String name, String[] databaseIds, Date from, Date to, long timeLimit, int maxHits, int hitLimitThreshold,
				ResultDlg resultDlg) {
			this.id = id;
			this.name = name;
			this.databaseIds = databaseIds;
			this.from = from;
			this.to = to;
			this.timeLimit = timeLimit;
			this.maxHits = maxHits;
			this.hitLimitThreshold = hitLimitThreshold;
			this.resultDlg = resultDlg;
		}

		public String getID() {
			return id;
		}

		public IResultDlg getResultDlg() {
			return resultDlg;
		}

		public String[] getDatabaseIDs() {
			return databaseIds.clone();
		}

		public boolean isStartRangeOpen() {
			return from == null;
		}

		public Date getQueryFrom() {
			return from;
		}

		public boolean isEndRangeOpen() {
			return to == null;
		}

		public Date getQueryTo() {
			return to;
		}

		public long getTimeLimit() {
			return timeLimit;
		}

		public int getHitLimitThreshold() {
			return hitLimitThreshold;
		}

		public int getMaxHits() {
			return maxHits;
		}
	}
}

/*
 * Stand-in for the host program: the host's helpers over the document server's API.
 */
package com.sytavia.evITAWeb.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sytavia.blueline.IDatabase;
import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentHitList;
import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IFulltextEngine;
import com.sytavia.blueline.IInformationObject;
import com.sytavia.blueline.IQueryExpression;
import com.sytavia.blueline.IQueryParameter;
import com.sytavia.blueline.IQueryValueDescriptor;
import com.sytavia.blueline.ISerClassFactory;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.bpm.ITask;
import com.sytavia.blueline.metaDataComponents.IArchiveClass;
import com.sytavia.blueline.metaDataComponents.IQueryClass;
import com.sytavia.blueline.metaDataComponents.IQueryDlg;
import com.sytavia.cube.server.session.objects.DoxisServer;
import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.sedna.client.bluelineimpl.system.DocumentServer;
import com.sytavia.sedna.client.bluelineimpl.system.HitList;

public class BluelineHelper {

	/**
	 * That document (version) by id, or null. The database id is not needed to find it.
	 */
	public static IDocument getDocument(WebSession webSession, String databaseId, String documentId) {
		if (documentId == null || documentId.isEmpty()) {
			return null;
		}
		return webSession.getDMSSession().getDocumentServer().getDocument4ID(documentId, webSession.getDMSSession().getSession());
	}

	/** The query text the server runs, for the log. */
	public static String getSednaQuery(Object unused, IQueryParameter queryParameter) {
		return queryParameter.getQueryToExecute();
	}

	/**
	 * The name of the archive class's first assigned database, or null if it has none.
	 */
	public static String getDefaultDatabaseName(WebSession webSession, IArchiveClass archiveClass) {
		String[] ids = archiveClass.getAssignedDatabaseIDs();
		if (ids == null || ids.length == 0) {
			return null;
		}
		return webSession.getDMSSession().getSession().getDatabase(ids[0]).getDatabaseName();
	}

	public static ISerClassFactory getClassFactory(DoxisServer server) {
		return server.getDocumentServer().getClassFactory();
	}

	public static ISerClassFactory getClassFactory(IDocumentServer server) {
		return server.getClassFactory();
	}

	/**
	 * The ids of the databases with those names, among the databases of all archive classes; a
	 * name without a database is left out.
	 */
	public static String[] getDatabaseIdsForDatabaseNames(String[] names, WebSession webSession) {
		List<String> ids = new ArrayList<String>();
		if (names == null) {
			return new String[0];
		}
		ISession session = webSession.getDMSSession().getSession();
		for (String name : names) {
			for (IArchiveClass archiveClass : webSession.getDMSSession().getDocumentServer().getArchiveClasses(session)) {
				for (String id : archiveClass.getAssignedDatabaseIDs()) {
					IDatabase database = session.getDatabase(id);
					if (database.getDatabaseName().equals(name) && !ids.contains(id)) {
						ids.add(id);
					}
				}
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	public static IQueryValueDescriptor getQueryValueDescriptorInstance(DoxisServer server, IDescriptor descriptor,
			IFulltextEngine fulltextEngine) {
		return getClassFactory(server).getQueryValueDescriptorInstance(descriptor, fulltextEngine);
	}

	/** Parses a condition such as TITLE LIKE 'x' OR ALIAS LIKE 'x'. */
	public static IQueryExpression getExpressionInstance(DoxisServer server, String condition) {
		return getClassFactory(server).getExpressionInstance(condition);
	}

	/** The server's full-text engine (the document server stand-in has one). */
	public static IFulltextEngine getDefaultFulltextEngine(IDocumentServer server) {
		return ((DocumentServer) server).getDefaultFulltextEngine();
	}

	/**
	 * The words the full-text search matched in that hit (empty if hot spots were not asked for).
	 */
	public static String[] getHighlightedWordsForResultList(IDocumentHitList hitList, IInformationObject hit) {
		return ((HitList) hitList).getHighlightedWords(hit);
	}

	/**
	 * The HTML with each occurrence of the words (ignoring case) in its text, not in its tags,
	 * wrapped in a highlight span.
	 */
	public static String highLightHotSpotKeys(String html, String[] words) {
		if (html == null || words == null || words.length == 0) {
			return html;
		}
		StringBuilder alternatives = new StringBuilder();
		for (String word : words) {
			if (word != null && !word.isEmpty()) {
				alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(word));
			}
		}
		if (alternatives.length() == 0) {
			return html;
		}
		Pattern pattern = Pattern.compile(alternatives.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		StringBuilder result = new StringBuilder();
		int position = 0;
		while (position < html.length()) {
			int tagStart = html.indexOf('<', position);
			String text = html.substring(position, tagStart < 0 ? html.length() : tagStart);
			Matcher matcher = pattern.matcher(text);
			StringBuffer highlighted = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(highlighted, "<span class=\"hotspot\">" + Matcher.quoteReplacement(matcher.group()) + "</span>");
			}
			matcher.appendTail(highlighted);
			result.append(highlighted);
			if (tagStart < 0) {
				break;
			}
			int tagEnd = html.indexOf('>', tagStart);
			int end = tagEnd < 0 ? html.length() : tagEnd + 1;
			result.append(html, tagStart, end);
			position = end;
		}
		return result.toString();
	}

	/** The query dialog of the search class, or null if it has none. */
	public static IQueryDlg getQueryDialog(IQueryClass queryClass) {
		return queryClass instanceof IQueryDlg ? (IQueryDlg) queryClass : null;
	}

	/**
	 * Whether the document may no longer be changed. The document server stand-in freezes no
	 * documents; a removed document counts as frozen. Null gives false.
	 */
	public static boolean isDocumentFrozen(IDocument document) {
		return document != null && document.isRemoved();
	}

	public static boolean isTask(IInformationObject object) {
		return object instanceof ITask;
	}
}

/*
 * Stand-in for the host program: the user's list of most recently used documents, kept per web
 * session.
 */
package com.sytavia.evITAWeb.framework.favorites;

import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;

public class FavoriteHelper {
	private static final int MAX_ENTRIES = 20;

	/** Document ids, newest first, per web session. */
	private static final Map<WebSession, LinkedList<String>> MRU_LISTS = new WeakHashMap<WebSession, LinkedList<String>>();

	public static void addDocument2MRUList(WebSession webSession, IDocument document) {
		if (document == null || document.getDocumentID() == null) {
			return;
		}
		String id = document.getDocumentID().getID();
		synchronized (MRU_LISTS) {
			LinkedList<String> list = MRU_LISTS.get(webSession);
			if (list == null) {
				list = new LinkedList<String>();
				MRU_LISTS.put(webSession, list);
			}
			list.remove(id);
			list.addFirst(id);
			while (list.size() > MAX_ENTRIES) {
				list.removeLast();
			}
		}
	}
}

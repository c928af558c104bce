/*
 * Stand-in for the host program: the user's list of most recently used documents. The stand-in
 * host shows no such list, so it keeps none.
 */
package com.sytavia.evITAWeb.framework.favorites;

import com.sytavia.blueline.IDocument;
import com.sytavia.cube.server.session.objects.WebSession;

public class FavoriteHelper {

	public static void addDocument2MRUList(WebSession webSession, IDocument document) {
	}
}

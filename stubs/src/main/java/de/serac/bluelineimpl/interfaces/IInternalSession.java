/*
 * Stand-in for the document server's client API: the interface IInternalSession.
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package de.serac.bluelineimpl.interfaces;

import com.sytavia.blueline.IDocument;

public interface IInternalSession {
	void lockDocument(IDocument document);
}

/*
 * Stand-in for the host program: preparation of a document for full-text indexing.
 */
package com.sytavia.evITAWeb.components.archive.objects.dms;

import org.apache.log4j.Logger;

import com.sytavia.blueline.IDocument;

public class FullTextIndexing {
	private static final Logger LOG = Logger.getLogger(FullTextIndexing.class);

	/**
	 * The document server stand-in indexes the content of a document itself when it is archived,
	 * so there is nothing to prepare here; the call is only logged.
	 */
	public static void handleFullText(IDocument document) {
		LOG.debug("Full text of the new representation is indexed on archiving");
	}
}

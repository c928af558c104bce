/*
 * Stand-in for the host program: the hook for customer scripts. No customer scripts exist here, so
 * the hook only logs.
 */
package com.sytavia.evITAWeb.scripting.global;

import org.apache.log4j.Logger;

import com.sytavia.blueline.IDocument;

public class GlobalScripting {
	private static final Logger LOG = Logger.getLogger(GlobalScripting.class);

	public void onWikiDocumentArchived(IDocument document) {
		LOG.debug("Wiki document archived: "
				+ (document.getDocumentID() == null ? null : document.getDocumentID().getID()));
	}
}

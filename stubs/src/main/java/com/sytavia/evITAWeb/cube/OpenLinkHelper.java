/*
 * Stand-in for the host program: icon names for documents and tasks (files in the folder
 * images/icons2015/grid of the host).
 */
package com.sytavia.evITAWeb.cube;

import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IFileFDE;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.bpm.ITask;

public class OpenLinkHelper {

	public static String getImageNameForTask(ITask task, Object unused) {
		return "task.png";
	}

	/**
	 * doc_<extension>.png after the file name of the document's first part, document.png for a
	 * document without a file; the flag is not used.
	 */
	public static String getImageNameForDocument(IDocument document, ISession session, boolean flag) {
		String fileName = null;
		if (document.getRepresentationCount() > 0 && document.getRepresentation(0).getPartDocument(0) != null
				&& document.getRepresentation(0).getPartDocument(0).getFDE() instanceof IFileFDE) {
			fileName = ((IFileFDE) document.getRepresentation(0).getPartDocument(0).getFDE()).getLongFileName();
		}
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot < 0 || dot == fileName.length() - 1) {
			return "document.png";
		}
		return "doc_" + fileName.substring(dot + 1).toLowerCase() + ".png";
	}
}

/*
 * Stand-in for the document server's client API: the result of a query, with the hot spots of each hit.
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentHitList;
import com.sytavia.blueline.IInformationObject;

public class HitList implements IDocumentHitList {
	private final Document[] hits;
	private final Map<IInformationObject, String> snippets = new HashMap<IInformationObject, String>();
	private final Map<IInformationObject, String[]> words = new HashMap<IInformationObject, String[]>();

	HitList(List<Document> hits) {
		this.hits = hits.toArray(new Document[0]);
	}

	void setHotSpot(Document doc, String snippet, String[] matchedWords) {
		snippets.put(doc, snippet);
		words.put(doc, matchedWords);
	}

	public IDocument[] getDocumentObjects() {
		return hits.clone();
	}

	public IDocument[] getDocuments() {
		return hits.clone();
	}

	public IInformationObject[] getInformationObjects() {
		return hits.clone();
	}

	public String getHotSpot2(IInformationObject object) {
		String s = snippets.get(object);
		return s == null ? "" : s;
	}

	/** The full-text words matched in this hit (empty when hot spots were not asked for). */
	public String[] getHighlightedWords(IInformationObject object) {
		String[] w = words.get(object);
		return w == null ? new String[0] : w.clone();
	}
}

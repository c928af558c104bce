/*
 * Stand-in for the document server's client API: one version of a document.
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDescriptor;
import com.sytavia.blueline.IDocument;
import com.sytavia.blueline.IDocumentID;
import com.sytavia.blueline.IDocumentPart;
import com.sytavia.blueline.IRepresentation;
import com.sytavia.blueline.IUser;
import com.sytavia.blueline.IValueDescriptor;
import com.sytavia.blueline.metaDataComponents.IArchiveClass;

public class Document implements IDocument {
	/** What all versions of one document share: the versions (oldest first) and the lock. */
	static class Record {
		final List<Document> versions = new ArrayList<Document>();
		String lockOwner;
		String lockSession;

		Document newest() {
			return versions.get(versions.size() - 1);
		}
	}

	final Metadata.ArchiveClass archiveClass;
	final Metadata.Database database;
	/** The document's versions; null until the first version is archived. */
	Record record;
	String id;
	String versionNo;
	int releaseStatus;
	IUser creator;
	Date documentDate;
	boolean removed;
	private String versionComment;
	/** Values of the profile descriptors, and of the internal ones, by descriptor id. */
	private final Map<String, ValueDescriptor> values = new LinkedHashMap<String, ValueDescriptor>();
	private final Map<String, ValueDescriptor> internalValues = new LinkedHashMap<String, ValueDescriptor>();
	private final List<Content.Representation> representations = new ArrayList<Content.Representation>();

	Document(Metadata.ArchiveClass archiveClass, Metadata.Database database) {
		this.archiveClass = archiveClass;
		this.database = database;
	}

	/**
	 * An unsaved next version with no representations and none of this version's descriptor
	 * values: the client writes those it keeps. Only the server's internal values carry over.
	 */
	Document nextVersion() {
		Document next = new Document(archiveClass, database);
		next.record = record;
		for (ValueDescriptor vd : internalValues.values()) {
			next.internalValues.put(vd.getId(), vd.copy());
		}
		return next;
	}

	public IValueDescriptor getDescriptor(IDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}
		ValueDescriptor vd = values.get(descriptor.getId());
		if (vd == null) {
			vd = internalValues.get(descriptor.getId());
		}
		return vd == null || !vd.hasValue() ? null : vd;
	}

	/** The values of the profile descriptors (internal ones are reached through getDescriptor). */
	public IValueDescriptor[] getDescriptorList() {
		List<IValueDescriptor> out = new ArrayList<IValueDescriptor>();
		for (ValueDescriptor vd : values.values()) {
			if (!vd.values().isEmpty()) {
				out.add(vd);
			}
		}
		return out.toArray(new IValueDescriptor[0]);
	}

	public IDocumentID getDocumentID() {
		if (id == null) {
			return null;
		}
		final String docId = id;
		return new IDocumentID() {
			public String getID() {
				return docId;
			}
		};
	}

	public int getRepresentationCount() {
		return representations.size();
	}

	public IRepresentation getRepresentation(int index) {
		if (index < 0 || index >= representations.size()) {
			throw new BlueLineException("No representation " + index + " in document " + id);
		}
		return representations.get(index);
	}

	public IRepresentation addRepresentation(String type, String description) {
		Content.Representation r = new Content.Representation(type, description);
		representations.add(r);
		return r;
	}

	public void removeDescriptor(IDescriptor descriptor) {
		if (descriptor != null) {
			values.remove(descriptor.getId());
			internalValues.remove(descriptor.getId());
		}
	}

	public void addDescriptor(IValueDescriptor valueDescriptor) {
		if (!(valueDescriptor instanceof ValueDescriptor)) {
			throw new BlueLineException("Not a value descriptor of this server: " + valueDescriptor);
		}
		ValueDescriptor vd = ((ValueDescriptor) valueDescriptor).copy();
		setValues(vd);
	}

	void setValues(ValueDescriptor vd) {
		(vd.descriptor().internal ? internalValues : values).put(vd.getId(), vd);
	}

	/** Sets one internal value, replacing earlier ones. */
	void setInternal(Descriptor descriptor, Object value) {
		ValueDescriptor vd = new ValueDescriptor(descriptor);
		vd.values().add(new Value(value));
		internalValues.put(descriptor.getId(), vd);
	}

	public void setVersionComment(String comment) {
		this.versionComment = comment;
	}

	public String getVersionComment() {
		return versionComment;
	}

	public void setDocumentDate(Date date) {
		this.documentDate = date == null ? null : new Date(date.getTime());
	}

	public IArchiveClass getArchiveClass() {
		return archiveClass;
	}

	public String getVersionNo() {
		return versionNo;
	}

	public int getReleaseStatus() {
		return releaseStatus;
	}

	public boolean isCurrentVersion() {
		return record != null && id != null && record.newest() == this;
	}

	public IUser getCreator() {
		return creator;
	}

	public boolean isRemoved() {
		return removed;
	}

	/** The text of the document's text parts, for full-text search. */
	String fullText() {
		StringBuilder sb = new StringBuilder();
		for (Content.Representation r : representations) {
			for (IDocumentPart part : r.parts) {
				String text = part instanceof Content.Part ? ((Content.Part) part).text() : null;
				if (text != null) {
					sb.append(text).append('\n');
				}
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return id != null && o instanceof Document && id.equals(((Document) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}

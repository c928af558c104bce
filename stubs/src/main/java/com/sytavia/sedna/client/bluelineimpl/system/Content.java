/*
 * Stand-in for the document server's client API: document content (representations, their parts and
 * the file import filter).
 */
package com.sytavia.sedna.client.bluelineimpl.system;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDocumentImportFilter;
import com.sytavia.blueline.IDocumentPart;
import com.sytavia.blueline.IFDE;
import com.sytavia.blueline.IFileFDE;
import com.sytavia.blueline.IRepresentation;

final class Content {
	/** FDE type of a file part. */
	static final int FDE_FILE = 3;
	/** Import filter type for files and raw bytes. */
	static final int FILTER_FILE = 2;

	private Content() {
	}

	static class Representation implements IRepresentation {
		final String type;
		final String description;
		final List<IDocumentPart> parts = new ArrayList<IDocumentPart>();

		Representation(String type, String description) {
			this.type = type;
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		public IDocumentPart getPartDocument(int index) {
			return index >= 0 && index < parts.size() ? parts.get(index) : null;
		}

		public void addPartDocument(IDocumentPart part) {
			if (part == null) {
				throw new BlueLineException("No document part given");
			}
			parts.add(part);
		}
	}

	/** A file part: its bytes and its file description. */
	static class Part implements IDocumentPart, IFileFDE {
		private final byte[] data;
		private String fileName;

		Part(byte[] data, String fileName) {
			this.data = data;
			this.fileName = fileName;
		}

		public byte[] getRawData() {
			return data.clone();
		}

		public InputStream getRawDataAsStream() {
			return new ByteArrayInputStream(data);
		}

		public IFDE getFDE() {
			return this;
		}

		public int getFDEType() {
			return FDE_FILE;
		}

		public String getMimeType() {
			String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
			return type == null ? "application/octet-stream" : type;
		}

		public long getLength() {
			return data.length;
		}

		public String getLongFileName() {
			return fileName;
		}

		public void setLongFileName(String name) {
			this.fileName = name;
		}

		public long getFileSize() {
			return data.length;
		}

		/** The text of the part for the full-text index, or null when it holds no text. */
		String text() {
			String type = getMimeType();
			if (type.startsWith("text/") || type.endsWith("xml") || type.endsWith("json")) {
				return new String(data);
			}
			return null;
		}
	}

	/** Turns bytes or a file into file parts; the data is read at once. */
	static class ImportFilter implements IDocumentImportFilter {
		private final LinkedList<Part> parts = new LinkedList<Part>();

		public void init(byte[] data) {
			if (data == null) {
				throw new BlueLineException("No data to import");
			}
			parts.add(new Part(data.clone(), null));
		}

		public void init(File file) {
			try {
				parts.add(new Part(Files.readAllBytes(file.toPath()), file.getName()));
			} catch (IOException e) {
				throw new BlueLineException("Cannot import file " + file, e);
			}
		}

		public IDocumentPart getNextDocumentPart() {
			return parts.poll();
		}

		public void close() {
			parts.clear();
		}
	}
}

/*
 * The constructor parses one listing page from an open connection. On a success status it keeps
 * the paging token and turns each DirectoryEntry element of the XML into a DirectoryEntry with its
 * object id, type, name and system metadata. Callers read the list and token afterwards. The text
 * helper returns the text of the first descendant element with a given tag, or null when there is
 * none.
 */
package cn.synoza.oos.migrate.mini;

import cn.synoza.oos.migrate.rest.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One page of an Atmos directory listing (GET /rest/namespace/&lt;path&gt;/): the entries of the
 * ListDirectoryResponse XML, and the x-emc-token header that asks for the next page (none on the
 * last). The list stays null when Atmos answered an error.
 */
public class ListDirectoryResponse extends Response {
	private List<DirectoryEntry> directoryList;
	private String token;

	public ListDirectoryResponse(HttpURLConnection connection) throws IOException {
		super(connection);
		// Any status of 300 or above returns before the body or headers are read, so both the
		// token and the list stay null.
		if (connection.getResponseCode() >= 300) {
			return;
		}
		token = connection.getHeaderField("x-emc-token");
		NodeList nodes;
		try {
			// getElementsByTagName searches all descendants in document order, so entries keep the
			// order of the XML.
			nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream())
					.getElementsByTagName("DirectoryEntry");
		} catch (ParserConfigurationException | SAXException e) {
			// Parser failures are rethrown as IOException, so callers handle a single exception
			// type.
			throw new IOException("bad directory listing: " + e.getMessage(), e);
		}
		directoryList = new ArrayList<DirectoryEntry>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			DirectoryEntry entry = new DirectoryEntry();
			entry.objectID = text(node, "ObjectID");
			entry.fileType = text(node, "FileType");
			entry.fileName = text(node, "Filename");
			// Only the first SystemMetadataList is read; an entry without one keeps an empty map.
			NodeList system = node.getElementsByTagName("SystemMetadataList");
			if (system.getLength() > 0) {
				NodeList metadata = ((Element) system.item(0)).getElementsByTagName("Metadata");
				for (int j = 0; j < metadata.getLength(); j++) {
					Element meta = (Element) metadata.item(j);
					// A repeated metadata Name overwrites its earlier value in the map.
					entry.systemMetadataMap.put(text(meta, "Name"), text(meta, "Value"));
				}
			}
			directoryList.add(entry);
		}
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		// A missing element yields null rather than an empty string.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	public List<DirectoryEntry> getDirectoryList() {
		return directoryList;
	}

	public String getToken() {
		return token;
	}

	/**
	 * One file or folder; ordered by name.
	 */
	public static class DirectoryEntry implements Comparable<DirectoryEntry> {
		private String objectID;
		private String fileType;
		private String fileName;
		private HashMap<String, String> systemMetadataMap = new HashMap<String, String>();

		public String getObjectID() {
			return objectID;
		}

		public String getFileName() {
			return fileName;
		}

		public boolean isDirectory() {
			// Any fileType other than "directory" or "regular" makes both isDirectory and isFile
			// false.
			return "directory".equals(fileType);
		}

		public boolean isFile() {
			return "regular".equals(fileType);
		}

		/** The system metadata (size, ctime, mtime, objectid, ...) when the listing asked for it. */
		public HashMap<String, String> getSystemMetadataMap() {
			return systemMetadataMap;
		}

		@Override
		public int compareTo(DirectoryEntry o) {
			// Natural String order is case-sensitive and compares UTF-16 units, so "B" sorts
			// before "a".
			return fileName.compareTo(o.fileName);
		}

		@Override
		public String toString() {
			return fileType + ":" + fileName;
		}
	}
}

package cn.synoza.oos.migrate.rest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.transform.XmlResponsesSaxParser;

/**
 * One page of a bucket's objects as ListEntry (ETags without their quotes); entries stays null
 * when the server answered an error. nextMarker is the server's NextMarker, or the last key of a
 * truncated page when the server gives none.
 */
public class ListBucketResponse extends Response {
	public List<ListEntry> entries;
	public boolean isTruncated;
	public String nextMarker;

	public ListBucketResponse(HttpURLConnection connection) throws IOException {
		super(connection);
		if (connection.getResponseCode() >= 300) {
			return;
		}
		ObjectListing listing = new XmlResponsesSaxParser()
				.parseListBucketObjectsResponse(connection.getInputStream(), false).getObjectListing();
		entries = new ArrayList<ListEntry>();
		for (S3ObjectSummary summary : listing.getObjectSummaries()) {
			ListEntry entry = new ListEntry();
			entry.setKey(summary.getKey());
			entry.lastModified = summary.getLastModified();
			entry.eTag = summary.getETag();
			entry.size = summary.getSize();
			entry.storageClass = summary.getStorageClass();
			entries.add(entry);
		}
		isTruncated = listing.isTruncated();
		nextMarker = listing.getNextMarker();
		if (isTruncated && (nextMarker == null || nextMarker.isEmpty()) && !entries.isEmpty()) {
			nextMarker = entries.get(entries.size() - 1).getKey();
		}
	}
}

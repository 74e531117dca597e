/*
 * The constructor reads the account's bucket list from the response to a GET on the service root.
 * It parses the XML with the AWS SDK and copies each SDK bucket into this package's Bucket.
 */
package cn.synoza.oos.migrate.rest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import com.amazonaws.services.s3.model.transform.XmlResponsesSaxParser;

/**
 * The buckets of the account; entries stays null when the server answered an error.
 */
public class ListAllMyBucketsResponse extends Response {
	public List<Bucket> entries;

	public ListAllMyBucketsResponse(HttpURLConnection connection) throws IOException {
		super(connection);
		// An error status returns before the body is read, leaving entries null.
		if (connection.getResponseCode() >= 300) {
			return;
		}
		entries = new ArrayList<Bucket>();
		// Only name and creation date are copied, in the order the parsed response lists the
		// buckets.
		for (com.amazonaws.services.s3.model.Bucket b : new XmlResponsesSaxParser()
				.parseListMyBucketsResponse(connection.getInputStream()).getBuckets()) {
			entries.add(new Bucket(b.getName(), b.getCreationDate()));
		}
	}
}

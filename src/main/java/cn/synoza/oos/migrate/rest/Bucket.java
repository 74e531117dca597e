/*
 * Holds a bucket's name and creation date as copied from a listing entry.
 */
package cn.synoza.oos.migrate.rest;

import java.util.Date;

/**
 * One bucket of a ListAllMyBucketsResponse.
 */
public class Bucket {
	public String name;
	public Date creationDate;

	public Bucket(String name, Date creationDate) {
		this.name = name;
		this.creationDate = creationDate;
	}
}

/*
 * Holds one prefix value in a public field and nothing else.
 */
package cn.synoza.oos.migrate.rest;

public class CommonPrefixEntry{
	public String prefix;
}

/*
 * Holds a host, port, username, pwd and a commonds list as public mutable fields, all set by the
 * one constructor, with no other behaviour.
 */
package cn.synoza.oos.hbase;

import java.util.List;

class  Entry {
    public String host;
    public int port;
    public String username;
    public String pwd;
    public List<String> commonds;
    public Entry(String host, int port, String username, String pwd, List<String> commonds) {
        super();
        this.host = host;
        this.port = port;
        this.username = username;
        this.pwd = pwd;
        this.commonds = commonds;
    }
}

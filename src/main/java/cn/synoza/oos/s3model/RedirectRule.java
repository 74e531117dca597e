/*
 * Holds the parts of a redirect as independent strings, each null until set. Setters store values
 * as given with no check, so whether both key fields may be set together is decided by the code
 * that reads them.
 */
package cn.synoza.oos.s3model;

/**
 * Where a website request is redirected: protocol, host and the key or key prefix to use.
 */
public class RedirectRule {
    /**
     * Kept as a string, so any scheme text is accepted here.
     */
    private String protocol;
    private String hostName;
    private String replaceKeyPrefixWith;
    private String replaceKeyWith;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getReplaceKeyPrefixWith() {
        return replaceKeyPrefixWith;
    }

    public void setReplaceKeyPrefixWith(String replaceKeyPrefixWith) {
        this.replaceKeyPrefixWith = replaceKeyPrefixWith;
    }

    public String getReplaceKeyWith() {
        return replaceKeyWith;
    }

    public void setReplaceKeyWith(String replaceKeyWith) {
        this.replaceKeyWith = replaceKeyWith;
    }
}

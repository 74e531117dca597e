/*
 * Holds a bucket's website settings as values a parser fills in and later code reads back. Setters
 * store what they are given with no checks, so whether a redirect of all requests may sit beside
 * index documents or routing rules is left to the code that reads them. The index suffix and error
 * key stay null when missing, and a null one with its flag true means the element was present
 * without its child.
 */
package cn.synoza.oos.s3model;

import java.util.List;

/**
 * A bucket's static website: index and error documents, routing rules or a redirect of all
 * requests. The ExistBut flags tell an IndexDocument without Suffix, or an ErrorDocument without
 * Key, from an absent one.
 */
public class BucketWebsiteConfiguration {
    private String indexDocumentSuffix;
    private String errorDocument;
    private List<RoutingRule> routingRules;
    private RedirectRule redirectAllRequestsTo;
    /**
     * False by default, so it is true only after a parser sets it; read it together with
     * indexDocumentSuffix.
     */
    private boolean indexDocumentExistButSuffix;
    private boolean errorDocumentExistButKey;

    public String getIndexDocumentSuffix() {
        return indexDocumentSuffix;
    }

    public void setIndexDocumentSuffix(String indexDocumentSuffix) {
        this.indexDocumentSuffix = indexDocumentSuffix;
    }

    public String getErrorDocument() {
        return errorDocument;
    }

    public void setErrorDocument(String errorDocument) {
        this.errorDocument = errorDocument;
    }

    /**
     * Returns the stored list itself, or null when no rules were set.
     */
    public List<RoutingRule> getRoutingRules() {
        return routingRules;
    }

    public void setRoutingRules(List<RoutingRule> routingRules) {
        this.routingRules = routingRules;
    }

    public RedirectRule getRedirectAllRequestsTo() {
        return redirectAllRequestsTo;
    }

    public void setRedirectAllRequestsTo(RedirectRule redirectAllRequestsTo) {
        this.redirectAllRequestsTo = redirectAllRequestsTo;
    }

    public boolean isIndexDocumentExistButSuffix() {
        return indexDocumentExistButSuffix;
    }

    public void setIndexDocumentExistButSuffix(boolean indexDocumentExistButSuffix) {
        this.indexDocumentExistButSuffix = indexDocumentExistButSuffix;
    }

    public boolean isErrorDocumentExistButKey() {
        return errorDocumentExistButKey;
    }

    public void setErrorDocumentExistButKey(boolean errorDocumentExistButKey) {
        this.errorDocumentExistButKey = errorDocumentExistButKey;
    }
}

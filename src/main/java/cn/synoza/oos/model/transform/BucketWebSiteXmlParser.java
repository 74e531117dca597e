/*
 * Turns a bucket website configuration XML document into a BucketWebsiteConfiguration by SAX
 * parsing with a nested handler that writes straight into the parser's configuration field. The
 * handler tracks its position with in* flags that are set on element start and cleared on element
 * end. It builds RedirectRule, RoutingRule and RoutingRuleCondition objects in temporary fields
 * and attaches each to its parent when the enclosing element closes. Leaf values are read on their
 * end tag from getCurrentText, so each leaf branch relies on its parent's flag still being set at
 * that point.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.s3model.BucketWebsiteConfiguration;
import cn.synoza.oos.s3model.RedirectRule;
import cn.synoza.oos.s3model.RoutingRule;
import com.amazonaws.services.s3.model.RoutingRuleCondition;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

public class BucketWebSiteXmlParser extends AbstractXmlParser {
    private final static Log log = LogFactory
            .getLog(BucketWebSiteXmlParser.class);

    /**
     * Shared by the handler and returned by parse; every parse call on one parser instance fills
     * this same object rather than a new one.
     */
    private final BucketWebsiteConfiguration configuration = new BucketWebsiteConfiguration();

    /**
     * Parses a BucketWebsiteConfiguration XML document from the input stream
     * given.
     * 
     * @param in
     *            The input stream containing the BucketWebsiteConfiguration
     *            XML document to parse.
     * 
     * @return The website configuration parsed from the XML document.
     */
    @SuppressWarnings("unchecked")
	public BucketWebsiteConfiguration parse(InputStream in) throws BaseException{

        // The same handler goes to both sanitizeXmlDocument and parseXmlInputStream, and the
        // configuration is read back only after the whole stream has been parsed.
        BucketWebsiteConfigurationHandler handler = new BucketWebsiteConfigurationHandler();
        parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));

        return configuration;
    }

    private class BucketWebsiteConfigurationHandler extends
            StrictFormatHandler {

        /**
         * Each entry pairs an element name with the comma-separated chain of elements it may sit
         * under. HostName and Protocol are registered twice because they are accepted under both
         * RedirectAllRequestsTo and a routing rule's Redirect.
         */
        private final Map<String,Set<String>> ELEMENT_CONTEXT = ElementContextBuilder.builder()
        .newElement("WebsiteConfiguration","")
        .newElement("IndexDocument","WebsiteConfiguration")
        .newElement("Suffix","WebsiteConfiguration,IndexDocument")
        .newElement("ErrorDocument","WebsiteConfiguration")
        .newElement("Key","WebsiteConfiguration,ErrorDocument")
        .newElement("RedirectAllRequestsTo","WebsiteConfiguration")
        .newElement("HostName","WebsiteConfiguration,RedirectAllRequestsTo")
        .newElement("Protocol","WebsiteConfiguration,RedirectAllRequestsTo")
        .newElement("RoutingRules","WebsiteConfiguration")
        .newElement("RoutingRule","WebsiteConfiguration,RoutingRules")
        .newElement("Condition","WebsiteConfiguration,RoutingRules,RoutingRule")
        .newElement("HttpErrorCodeReturnedEquals","WebsiteConfiguration,RoutingRules,RoutingRule,Condition")
        .newElement("KeyPrefixEquals","WebsiteConfiguration,RoutingRules,RoutingRule,Condition")
        .newElement("Redirect","WebsiteConfiguration,RoutingRules,RoutingRule")
        .newElement("HostName","WebsiteConfiguration,RoutingRules,RoutingRule,Redirect")
        .newElement("HttpRedirectCode","WebsiteConfiguration,RoutingRules,RoutingRule,Redirect")
        .newElement("Protocol","WebsiteConfiguration,RoutingRules,RoutingRule,Redirect")
        .newElement("ReplaceKeyPrefixWith","WebsiteConfiguration,RoutingRules,RoutingRule,Redirect")
        .newElement("ReplaceKeyWith","WebsiteConfiguration,RoutingRules,RoutingRule,Redirect")
        .toContext();

        /**
         * Objects under construction: each is created on its element's start, handed to its parent
         * or to the configuration on its end, and then reset to null.
         */
        private RoutingRuleCondition condition = null;
        private RedirectRule redirect = null;
        private List<RoutingRule> rules = null;
        private RedirectRule redirectAllRequestsTo = null;

        {
        	// Field initializers and instance initializers run in textual order, so
        	// ELEMENT_CONTEXT is already assigned when this block runs.
        	initElementContext(ELEMENT_CONTEXT);
		}

        RoutingRule rule = null;

        /**
         * Position flags: a child tag is only handled while its parent's flag is true. For
         * example, Condition is handled only with inRoutingRule set, so a Condition elsewhere
         * falls through to the warning branch.
         */
        boolean inIndexDocumentElement = false;
        boolean inErrorDocumentElement = false;
        boolean inRoutingRules = false;
        boolean inRoutingRule = false;
        boolean inCondition = false;
        boolean inRedirect = false;
        boolean inRedirectAllRequestsTo = false;

        public BucketWebsiteConfigurationHandler() {
        }

        @Override
		public void doStartElement(String uri, String name, String qName,
				Attributes attrs) {
            // The root tag needs no state. The empty branches below accept known leaf tags
            // silently so they do not reach the warning at the end.
            if ("WebsiteConfiguration".equals(name)) {
            } else if ("IndexDocument".equals(name)) {
                inIndexDocumentElement = true;
                // Resetting both values lets the end-tag branch tell whether a Suffix appeared,
                // because the suffix stays null unless Suffix ends inside this IndexDocument.
                configuration.setIndexDocumentExistButSuffix(false);
                configuration.setIndexDocumentSuffix(null);
            } else if ("Suffix".equals(name) && inIndexDocumentElement) {
            } else if ("ErrorDocument".equals(name)) {
                inErrorDocumentElement = true;
                // Same reset-then-check scheme as IndexDocument, using the error document key.
                configuration.setErrorDocumentExistButKey(false);
                configuration.setErrorDocument(null);
            } else if ("Key".equals(name) && inErrorDocumentElement) {
            } else if ("RedirectAllRequestsTo".equals(name)) {
            	// A fresh target for each RedirectAllRequestsTo; its values reach the
            	// configuration only when the element closes.
            	redirectAllRequestsTo = new RedirectRule();
                inRedirectAllRequestsTo = true;
            } else if ("RoutingRules".equals(name)) {
            	// A new list for each RoutingRules element, so a second RoutingRules replaces
            	// rather than extends the earlier rules when it closes.
            	rules = new LinkedList<RoutingRule>();
                inRoutingRules = true;
            } else if ("RoutingRule".equals(name) && inRoutingRules) {
            	rule = new RoutingRule();
                inRoutingRule = true;
            } else if ("Condition".equals(name) && inRoutingRule) {
                condition = new RoutingRuleCondition();
                inCondition = true;
            } else if ("KeyPrefixEquals".equals(name) && inCondition) {
            } else if ("HttpErrorCodeReturnedEquals".equals(name) && inCondition) {
            } else if ("Redirect".equals(name) && inRoutingRule) {
            	redirect = new RedirectRule();
            	inRedirect = true;
            } else if ("Protocol".equals(name) && (inRedirect||inRedirectAllRequestsTo)) {
            } else if ("HostName".equals(name) && (inRedirect||inRedirectAllRequestsTo)) {
            } else if ("ReplaceKeyPrefixWith".equals(name) && (inRedirect||inRedirectAllRequestsTo)) {
            } else if ("ReplaceKeyWith".equals(name) && (inRedirect||inRedirectAllRequestsTo)) {
            } else if ("HttpRedirectCode".equals(name) && (inRedirect||inRedirectAllRequestsTo)) {
            } else {
                // Unknown tags, and known tags whose parent flag is not set, end up here and are
                // skipped.
                log.warn("Ignoring unexpected tag <" + name + ">");
            }
        }

        @SuppressWarnings("unchecked")
		@Override
		public void doEndElement(String uri, String name, String qName) {
            // Leaf text is taken here, at the end tag, before any branch decides where it goes.
            final String elementText = getCurrentText();
            if ("WebsiteConfiguration".equals(name)) {
            } else if ("IndexDocument".equals(name)) {
                inIndexDocumentElement = false;
                // Example: <IndexDocument/> leaves the suffix null from the start branch, so the
                // flag becomes true; with <Suffix/> inside, the Suffix end stores a non-null
                // value, so the flag becomes false.
                configuration.setIndexDocumentExistButSuffix((null==configuration.getIndexDocumentSuffix()));
            } else if ("Suffix".equals(name) && inIndexDocumentElement) {
                // Null text becomes "" so that an empty Suffix still counts as present for the
                // IndexDocument end check.
                configuration.setIndexDocumentSuffix(null==elementText?"":elementText);
            } else if ("ErrorDocument".equals(name)) {
                inErrorDocumentElement = false;
                // True only when no Key ended inside this ErrorDocument, mirroring the
                // IndexDocument rule.
                configuration.setErrorDocumentExistButKey((null == configuration.getErrorDocument()));
            } else if ("Key".equals(name) && inErrorDocumentElement) {
                configuration.setErrorDocument(null==elementText?"":elementText);
            } else if ("KeyPrefixEquals".equals(name) && inCondition) {
            	condition.setKeyPrefixEquals(null==elementText?"":elementText);
            } else if ("HttpErrorCodeReturnedEquals".equals(name) && inCondition) {
            	// Stored as raw text, with no numeric parsing and no null substitution.
            	condition.setHttpErrorCodeReturnedEquals(elementText);
            } else if ("Condition".equals(name) && inRoutingRule) {
            	// Attaching and then clearing the condition means a Condition in a later rule
            	// starts from a new object.
            	rule.setCondition(condition);
            	inCondition = false;
            	condition = null;
            } else if ("Protocol".equals(name) && inRedirect) {
            	redirect.setProtocol(elementText);
            } else if ("Protocol".equals(name) && inRedirectAllRequestsTo) {
            	redirectAllRequestsTo.setProtocol(elementText);
            } else if ("HostName".equals(name) && inRedirect) {
            	// HostName null text becomes "", while Protocol and the key replacement values
            	// keep null.
            	redirect.setHostName(null == elementText ? "" : elementText);
            } else if ("HostName".equals(name) && inRedirectAllRequestsTo) {
            	redirectAllRequestsTo.setHostName(null == elementText ? "" : elementText);
            } else if ("ReplaceKeyPrefixWith".equals(name) && inRedirect) {
            	redirect.setReplaceKeyPrefixWith(elementText);
            } else if ("ReplaceKeyPrefixWith".equals(name) && inRedirectAllRequestsTo) {
            	redirectAllRequestsTo.setReplaceKeyPrefixWith(elementText);
            } else if ("ReplaceKeyWith".equals(name) && inRedirect) {
            	redirect.setReplaceKeyWith(elementText);
            } else if ("ReplaceKeyWith".equals(name) && inRedirectAllRequestsTo) {
            	redirectAllRequestsTo.setReplaceKeyWith(elementText);
            } else if ("Redirect".equals(name) && inRoutingRule) {
            	rule.setRedirect(redirect);
            	inRedirect = false;
            	redirect = null;
            } else if ("RoutingRule".equals(name) && inRoutingRules) {
            	// Rules are appended in document order, and the LinkedList keeps that order for
            	// the configuration.
            	rules.add(rule);
            	rule = null;
            	inRoutingRule = false;
            } else if ("RoutingRules".equals(name)) {
            	// The list is handed over whole when RoutingRules closes; a RoutingRules element
            	// with no RoutingRule children yields an empty list, not null.
            	configuration.setRoutingRules(rules);
            	rules = null;
            	inRoutingRules = false;
            } else if ("RedirectAllRequestsTo".equals(name)) {
            	// Set only when RedirectAllRequestsTo closes, so if the element never appears the
            	// configuration's value is left as it was.
            	configuration.setRedirectAllRequestsTo(redirectAllRequestsTo);
            	inRedirectAllRequestsTo = false;
            	redirectAllRequestsTo = null;
            }
        }
    }
}

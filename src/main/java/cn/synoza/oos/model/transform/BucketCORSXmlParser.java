/*
 * Reads a bucket CORS XML document into a configuration object whose rule list fills up while the
 * document is parsed. parse builds a fresh handler, passes the input through sanitizeXmlDocument,
 * then hands the result to parseXmlInputStream with that handler. The handler builds one CORSRule
 * per CORSRule element. It collects origins, methods, headers and exposed headers into lists,
 * attaches them to the rule when its closing tag arrives, and then resets them. An unknown method
 * name or a non-numeric MaxAgeSeconds ends parsing with an XMLParseException.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.exception.XMLParseException;
import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;
import com.amazonaws.services.s3.model.CORSRule;
import com.amazonaws.services.s3.model.CORSRule.AllowedMethods;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

public class BucketCORSXmlParser extends AbstractXmlParser {

	private static final Log log = LogFactory.getLog(BucketCORSXmlParser.class);

	private final BucketCrossOriginConfiguration configuration;
	/**
	 * The configuration is built around this list before parsing, and the handler only appends to
	 * it, never setting rules on configuration again, so the returned object reflects whatever was
	 * added here.
	 */
	private final List<CORSRule> rules = new LinkedList<CORSRule>();

	public BucketCORSXmlParser() {
		this.configuration = new BucketCrossOriginConfiguration(rules);
	}

	public BucketCrossOriginConfiguration parse(InputStream in) throws BaseException {
		BucketCrossOriginConfigurationHandler handler = new BucketCrossOriginConfigurationHandler();
		InputStream inputStream = this.sanitizeXmlDocument(handler, in);
		parseXmlInputStream(handler, inputStream);
		
		return this.configuration;
	}

	private class BucketCrossOriginConfigurationHandler extends StrictFormatHandler {
		/**
		 * Maps each element name to the comma-separated chain of its ancestors, for example
		 * AllowedMethod under CORSConfiguration then CORSRule. The map is handed to
		 * initElementContext in the constructor.
		 */
		private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder.builder()
				.newElement("CORSConfiguration", "")
				.newElement("CORSRule", "CORSConfiguration")
				.newElement("ID", "CORSConfiguration,CORSRule")
				.newElement("AllowedMethod", "CORSConfiguration,CORSRule")
				.newElement("AllowedOrigin", "CORSConfiguration,CORSRule")
				.newElement("AllowedHeader", "CORSConfiguration,CORSRule")
				.newElement("MaxAgeSeconds", "CORSConfiguration,CORSRule")
				.newElement("ExposeHeader", "CORSConfiguration,CORSRule")
				.toContext();

		private CORSRule rule;

		/**
		 * These are per-rule accumulators. Each is created on the first matching child element,
		 * attached to the rule at the CORSRule end tag, then nulled. A rule with no such child
		 * therefore gets null rather than an empty list.
		 */
		private List<AllowedMethods> allowedMethods = null;
		private List<String> allowedOrigins = null;
		private List<String> exposedHeaders = null;
		private List<String> allowedHeaders = null;

		public BucketCrossOriginConfigurationHandler() {
			super();

			initElementContext(ELEMENT_CONTEXT);
		}

		@Override
		public void doStartElement(String uri, String name, String qName,
				Attributes attrs) {
			if (name.equals("CORSConfiguration")) {

			} else if (name.equals("CORSRule")) {

				// Start a new rule for each CORSRule element.
				rule = new CORSRule();

			} else if (name.equals("ID")) {

			} else if (name.equals("AllowedOrigin")) {
				if (allowedOrigins == null)
					allowedOrigins = new LinkedList<String>();
			} else if (name.equals("AllowedMethod")) {
				if (allowedMethods == null)
					allowedMethods = new LinkedList<AllowedMethods>();
			} else if (name.equals("MaxAgeSeconds")) {

			} else if (name.equals("ExposeHeader")) {
				if (exposedHeaders == null)
					exposedHeaders = new LinkedList<String>();
			} else if (name.equals("AllowedHeader")) {
				if (allowedHeaders == null)
					allowedHeaders = new LinkedList<String>();
			} else {
				log.warn("Unexpected tag: " + name);
			}
		}

		@Override
		public void doEndElement(String uri, String name, String qName)
				throws XMLParseException {
			// Read once before branching; only the leaf elements ID, AllowedOrigin, AllowedMethod,
			// MaxAgeSeconds, ExposeHeader and AllowedHeader use it.
			String elementText = getCurrentText();

			if (name.equals("CORSConfiguration")) { 

			} else if (name.equals("CORSRule")) {

				rule.setAllowedHeaders(allowedHeaders);
				rule.setAllowedMethods(allowedMethods);
				rule.setAllowedOrigins(allowedOrigins);
				rule.setExposedHeaders(exposedHeaders);
				
				// Clearing these is what keeps one rule's values out of the next. Without it, the
				// next rule's first AllowedOrigin would append to this rule's list.
				allowedHeaders = null;
				allowedMethods = null;
				allowedOrigins = null;
				exposedHeaders = null;

				rules.add(rule);
				rule = null;

			} else if (name.equals("ID")) {

				rule.setId(elementText);

			} else if (name.equals("AllowedOrigin")) {

				allowedOrigins.add(elementText);

			} else if (name.equals("AllowedMethod")) {
				// AllowedMethods.fromValue raises IllegalArgumentException for a method name it
				// does not know, and that becomes an InvalidArgument error quoting the offending
				// text.
				try {
					allowedMethods.add(AllowedMethods.fromValue(elementText));
				} catch (IllegalArgumentException ie) {
					throw new XMLParseException("InvalidArgument",
							"Found unsupported HTTP method in CORS config. Unsupported method is "
								+ elementText);
				}

			} else if (name.equals("MaxAgeSeconds")) {
				// Non-numeric text, or a number beyond int range such as 3000000000, throws
				// NumberFormatException and is reported as InvalidBucketCorsConfigure.
				try {
					rule.setMaxAgeSeconds(Integer.parseInt(elementText));
				} catch (NumberFormatException e) {
					throw new XMLParseException("InvalidBucketCorsConfigure", "The XML you provided is not valid.");
				}

			} else if (name.equals("ExposeHeader")) {

				exposedHeaders.add(elementText);

			} else if (name.equals("AllowedHeader")) {

				allowedHeaders.add(elementText);

			} else {
				log.warn("Unexpected tag: " + name);
			}
		}
	}

}

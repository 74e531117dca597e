/*
 * Reads a bucket lifecycle XML document into a BucketLifecycleConfiguration whose rule list fills
 * as Rule elements close. parse runs a fresh handler over the sanitized input, then rejects more
 * than 1000 rules. The handler's start callback throws when a rule or transition already holds the
 * value an element would set, so ID, Prefix, Status, Transition, StorageClass, Date, Days and
 * IsAccessTime are largely limited to one each. Its end callback stores each value. Bad Days and
 * Date text is not rejected here but stored as the marker values -2 and INVALID_DATE, and
 * endDocument requires at least one rule.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.common.exception.ParseException;
import cn.synoza.common.utils.ServiceUtils;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.exception.XMLParseException;
import cn.synoza.oos.s3model.BucketLifecycleConfiguration;
import cn.synoza.oos.s3model.BucketLifecycleConfiguration.Rule;
import cn.synoza.oos.s3model.BucketLifecycleConfiguration.Transition;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BucketLifecycleXmlParser extends AbstractXmlParser {

	private static final Log log = LogFactory.getLog(BucketLifecycleXmlParser.class);

	private final BucketLifecycleConfiguration configuration;
	/**
	 * Handed to configuration at construction. The handler appends each finished Rule here, and
	 * the 1000-rule limit in parse reads this list directly.
	 */
	private final List<Rule> rules = new LinkedList<Rule>();

	public BucketLifecycleXmlParser() {
		this.configuration = new BucketLifecycleConfiguration(rules);
	}

	public BucketLifecycleConfiguration parse(InputStream in) throws BaseException {
		BucketLifecycleConfigurationHandler handler = new BucketLifecycleConfigurationHandler();
		InputStream inputStream = this.sanitizeXmlDocument(handler, in);
		parseXmlInputStream(handler, inputStream);
		
		// when all the parser end. configuration object has been created.
		// must before configuration returned, it should check the xml logic
		// exist problems.
		//
		// Handle the limits:
		// 1. Number of lifecycle rules should not exceed allowed limit of 1000 rules.
		//
		if (rules.size() > 1000) {
			// With 1000 rules the document passes; the 1001st makes it fail with InvalidRequest,
			// and the rule list's text is passed as the first argument.
			throw new ParseException(rules.toString(), "InvalidRequest",
					"Number of lifecycle rules should not exceed allowed limit of 1000 rules.");
		}
		return this.configuration;
	}

	private class BucketLifecycleConfigurationHandler extends StrictFormatHandler {
		/**
		 * Days and Date each have two ancestor chains, under Expiration or under Transition, while
		 * StorageClass and IsAccessTime are registered only under Transition.
		 */
		private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder.builder()
				.newElement("LifecycleConfiguration", "")
				.newElement("Rule", "LifecycleConfiguration")
				.newElement("ID", "LifecycleConfiguration,Rule")
				.newElement("Prefix", "LifecycleConfiguration,Rule")
				.newElement("Status", "LifecycleConfiguration,Rule")
				.newElement("Expiration", "LifecycleConfiguration,Rule")
				.newElement("Transition", "LifecycleConfiguration,Rule")
				.newElement("Days", "LifecycleConfiguration,Rule,Expiration")
				.newElement("Days", "LifecycleConfiguration,Rule,Transition")
				.newElement("Date", "LifecycleConfiguration,Rule,Expiration")
				.newElement("Date", "LifecycleConfiguration,Rule,Transition")
				.newElement("StorageClass", "LifecycleConfiguration,Rule,Transition")
				.newElement("IsAccessTime", "LifecycleConfiguration,Rule,Transition")
				.toContext();

		private Rule rule;
		private Transition transition;
		/**
		 * True from the Transition start tag to its end tag. It decides whether Date and Days
		 * belong to the transition or to the rule's expiration.
		 */
		boolean inTransition = false;

		public BucketLifecycleConfigurationHandler() {
			super();
			
			initElementContext(ELEMENT_CONTEXT);
		}

		@Override
		public void doStartElement(String uri, String name, String qName,
				Attributes attrs) throws SAXException {
			if (name.equals("LifecycleConfiguration")) {

			} else if (name.equals("Rule")) {
				// Start a new rule for each Rule element.
				rule = new Rule();
			} else if (name.equals("ID")) {
				// Only a non-empty earlier ID counts as a duplicate, so an empty first ID element
				// does not block a second one; Prefix and Status follow the same rule.
				if (rule != null && StringUtils.isNotEmpty(rule.getId())) {
					// Rule already has id.
					throw new SAXException();
				}
			} else if (name.equals("Prefix")) {
				if (rule != null && StringUtils.isNotEmpty(rule.getPrefix())) {
					// Rule already has prefix.
					throw new SAXException();
				}
			} else if (name.equals("Status")) {
				if (rule != null && StringUtils.isNotEmpty(rule.getStatus())) {
					// Rule already has status.
					throw new SAXException();
				}
			} else if (name.equals("Transition")) {
				// A second Transition in one rule is refused. Otherwise a new Transition is
				// started and collected until its end tag.
				if (rule != null && rule.getTransition() != null) {
					// only support one transition now
					throw new SAXException();
				} else {
					transition = new Transition();
					inTransition = true;
				}
			} else if (name.equals("StorageClass")) {
				// only support in Transition
				if(inTransition && StringUtils.isEmpty(transition.getStorageClass())) {
					// only one storage class allowed
				} else {
					// Reached outside a Transition or when a storage class is already set.
					// inTransition is tested first, so transition is never dereferenced while it
					// is null.
					throw new SAXException();
				}
			} else if (name.equals("Date")) {
				// only support in Expiration and Transition
				if(inTransition) {
					// Inside a Transition the transition's own date is checked; elsewhere, that is
					// under Expiration, the rule's expiration date is checked.
					if(transition != null && transition.getDate() != null) {
						// only support one date now
						throw new SAXException();
					}
				} else {
					if(rule != null && rule.getExpirationDate() != null) {
						// only support one date now
						throw new SAXException();
					}
				}
			} else if (name.equals("Expiration")) {
				// Only an existing expiration date blocks a new Expiration; a second Days is
				// caught by the Days branch instead.
				if(rule != null && rule.getExpirationDate() != null) {
					// only support one expiration date now
					throw new SAXException();
				}
			} else if(name.equals("Days")) {
				if(inTransition) {
					// -1 is treated as not yet set. Any other stored value, including the -2
					// marker, makes a second Days element an error.
					if(transition != null && transition.getDays() != -1) {
						// only support one days now
						throw new SAXException();
					}
				} else {
					if(rule != null && rule.getExpirationInDays() != -1) {
						// only support one days now
						throw new SAXException();
					}
				}
			} else if (name.equals("IsAccessTime")) {
				// Allowed only inside a Transition and only while isAccessTime() is still null;
				// otherwise parsing fails with MalformedXML.
				if (inTransition && Objects.isNull(transition.isAccessTime())) {
					
				} else {
					throw new XMLParseException("MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema.");
				}
			} else {
				log.warn("Unexpected tag: " + name);
			}
		}

		@Override
		public void doEndElement(String uri, String name, String qName)
				throws XMLParseException {
			String elementText = getCurrentText();

			if (name.equals("LifecycleConfiguration")) {
				
			} else if (name.equals("Rule")) {
				
				// The rule is appended at its end tag, so it is counted only once all its children
				// have been handled.
				rules.add(rule);
				rule = null;
				
			} else if (name.equals("ID")) {
				
				rule.setId(elementText);
				
			} else if (name.equals("Prefix")) {
				
				rule.setPrefix(elementText);
				
			} else if (name.equals("Status")) {
				
				rule.setStatus(elementText);
				
			} else if (name.equals("Transition")) {
				
				// Clearing transition and inTransition here sends any later Date or Days in this
				// rule to the expiration side.
				rule.setTransition(transition);
				transition = null;
				inTransition = false;
				
			} else if (name.equals("StorageClass")) {
				
				transition.setStorageClass(elementText);
				
			} else if (name.equals("Date")) {
				
				// An unparsable date becomes INVALID_DATE instead of failing. Because that marker
				// is non-null, a later Date in the same place is still refused at its start tag.
				if(!inTransition) {
					try {
						rule.setExpirationDate(ServiceUtils.parseIso8601Date(elementText));
					} catch (java.text.ParseException e) {
						rule.setExpirationDate(BucketLifecycleConfiguration.INVALID_DATE);
					}
				} else {
					try {
						transition.setDate(ServiceUtils.parseIso8601Date(elementText));
					} catch (java.text.ParseException e) {
						transition.setDate(BucketLifecycleConfiguration.INVALID_DATE);
					}
				}
				
			} else if (name.equals("Expiration")) {
				
			} else if (name.equals("Days")) {
				
				if(!inTransition) {
					try {
						// For example, 30 stays 30, while 0, -5 and abc all store -2, the marker
						// for an invalid Days value.
						int days = Integer.parseInt(elementText);
						if(days <= 0) {
							days = -2;// 当days为0时，同样作为错误值处理，报错。
						}
						rule.setExpirationInDays(days);
					} catch(NumberFormatException e) {
						rule.setExpirationInDays(-2);//Expiration/Days的错误值采用-2
					}
				} else {
					try {
						int days = Integer.parseInt(elementText);
						if(days <= 0) {
							days = -2;// 当days为0时，同样作为错误值处理，报错。
						}
						transition.setDays(days);
					} catch(NumberFormatException e) {
						transition.setDays(-2);//Transition/Days的错误值采用-2
					}
				}
				
			} else if (name.equals("IsAccessTime")) {
				// Accepts true or false in any letter case, so TRUE stores true; Boolean.valueOf
				// ignores case as well.
				if ("true".equalsIgnoreCase(elementText) || "false".equalsIgnoreCase(elementText)) {
					transition.setAccessTime(Boolean.valueOf(elementText));
				} else {
					throw new XMLParseException("InvalidArgument", "The type of 'IsAccessTime' must be Boolean.");
				}
				
			} else {
				log.warn("Unexpected tag: " + name);
			}
		}

		@Override
		public void endDocument() throws SAXException {
			// A document whose LifecycleConfiguration holds no Rule is rejected as MalformedXML.
			if (configuration.getRules() == null || configuration.getRules().isEmpty()) {
				throw new XMLParseException("MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema.");
			}
		}
	}

}

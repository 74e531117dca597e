/*
 * Reads a bucket inventory XML document into an InventoryConfiguration and validates it once the
 * whole document has been seen. parse creates a handler, runs the input through
 * sanitizeXmlDocument and then through parseXmlInputStream. The handler writes Id, IsEnabled, the
 * Filter prefix, optional fields and the schedule straight onto configuration, but keeps the
 * destination and its bucket ARN in its own fields. Two flags record whether parsing is inside
 * Destination or Filter, so the shared Prefix element lands in the right place. endDocument checks
 * required values and limits in a fixed order and attaches the destination only when every check
 * passes.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.exception.XMLParseException;
import cn.synoza.oos.s3model.InventoryConfiguration;
import cn.synoza.oos.s3model.InventoryConfiguration.InventoryDestination;
import cn.synoza.oos.s3model.InventoryConfiguration.InventoryFormat;
import cn.synoza.oos.s3model.InventoryConfiguration.InventoryFrequency;
import cn.synoza.oos.s3model.InventoryConfiguration.InventoryOptionalField;
import cn.synoza.oos.s3model.InventoryConfiguration.InventorySchedule;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BucketInventoryXmlParser extends AbstractXmlParser {

	private static final Log log = LogFactory.getLog(BucketInventoryXmlParser.class);

	/**
	 * Allows lowercase letters, digits, underscore and hyphen, up to 64 characters, and forbids a
	 * leading or trailing underscore or hyphen. So daily-report matches, while -report, report_
	 * and Report do not.
	 */
	private static final String CONFIG_ID_REGEX = "^(?![_-])(?!.*?[_-]$)[a-z0-9_\\-]{0,64}$";
	private static final int MAX_DESTINATION_PREFIX_LENGTH = 512;
	private static final int MAX_FILTER_PREFIX_LENGTH = 1024;

	private final InventoryConfiguration configuration;

	public BucketInventoryXmlParser() {
		this.configuration = new InventoryConfiguration();
	}

	public InventoryConfiguration parse(InputStream in) throws BaseException {
		InventoryConfigurationHandler handler = new InventoryConfigurationHandler();
		InputStream inputStream = this.sanitizeXmlDocument(handler, in);
		parseXmlInputStream(handler, inputStream);
		
		return this.configuration;
	}

	private class InventoryConfigurationHandler extends StrictFormatHandler {
		/**
		 * Bucket, Format and Prefix are registered once per destination flavour, and Prefix also
		 * under Filter, so the same name appears with several ancestor chains.
		 */
		private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder.builder()
				.newElement("InventoryConfiguration", "")
				.newElement("Destination", "InventoryConfiguration")
				.newElement("IsEnabled", "InventoryConfiguration")
				.newElement("Filter", "InventoryConfiguration")
				.newElement("Id", "InventoryConfiguration")
				.newElement("OptionalFields", "InventoryConfiguration")
				.newElement("Schedule", "InventoryConfiguration")
				.newElement("OOSBucketDestination", "InventoryConfiguration,Destination")
				.newElement("S3BucketDestination", "InventoryConfiguration,Destination")
				.newElement("Bucket", "InventoryConfiguration,Destination,OOSBucketDestination")
				.newElement("Bucket", "InventoryConfiguration,Destination,S3BucketDestination")
				.newElement("Format", "InventoryConfiguration,Destination,OOSBucketDestination")
				.newElement("Format", "InventoryConfiguration,Destination,S3BucketDestination")
				.newElement("Prefix", "InventoryConfiguration,Destination,OOSBucketDestination")
				.newElement("Prefix", "InventoryConfiguration,Destination,S3BucketDestination")
				.newElement("Prefix", "InventoryConfiguration,Filter")
				.newElement("Field", "InventoryConfiguration,OptionalFields")
				.newElement("Frequency", "InventoryConfiguration,Schedule")
				.toContext();

		/**
		 * Created at the Destination start tag and filled by Format and Prefix. It receives the
		 * ARN and is attached to configuration only in endDocument; null there means no
		 * Destination element was seen.
		 */
		private InventoryDestination destination;
		/**
		 * Kept apart from destination so endDocument can check that it is present and has an
		 * accepted prefix before storing it.
		 */
		private String bucketArn;
		/**
		 * These flags are true between the start and end tags of Destination and of Filter. The
		 * Prefix branch tests inDestination first and inFilter second.
		 */
		private boolean inDestination = false;
		private boolean inFilter = false;

		public InventoryConfigurationHandler() {
			super();

			initElementContext(ELEMENT_CONTEXT);
		}

		@Override
		protected void doStartElement(String uri, String name, String qName, Attributes attrs) {
			if ("Destination".equals(name)) {
				destination = new InventoryDestination();
				inDestination = true;
			} else if ("Filter".equals(name)) {
				inFilter = true;
				// Ensures a Filter with no Prefix child still yields an empty prefix; a Prefix
				// inside the Filter overwrites it at its end tag.
				configuration.setPrefix("");
			} else if ("OptionalFields".equals(name)) {
				// Starts a fresh list, after which each Field element's value is passed to
				// addOptionalField.
				configuration.setOptionalFields(new LinkedList<InventoryOptionalField>());
			}
		}

		@Override
		protected void doEndElement(String uri, String name, String qName) throws XMLParseException {
			String elementText = getCurrentText();

			if ("Destination".equals(name)) {
				inDestination = false;
			} else if ("Filter".equals(name)) {
				inFilter = false;
			} else if ("Bucket".equals(name)) {
				bucketArn = elementText;
			} else if ("Format".equals(name)) {
				try {
					// valueOf needs the exact constant name, case included; any other text throws
					// IllegalArgumentException, reported as InvalidArgument.
					InventoryFormat format = InventoryFormat.valueOf(elementText);
					destination.setFormat(format);
				} catch (IllegalArgumentException e) {
					throw new XMLParseException("InvalidArgument", "Invalid Format value.", e);
				}
			} else if ("Prefix".equals(name)) {
				if (inDestination) {
					destination.setPrefix(elementText);
				} else if (inFilter) {
					configuration.setPrefix(elementText);
				}
			} else if ("IsEnabled".equals(name)) {
				// Only the exact lowercase strings are accepted. true sets true, false keeps the
				// default of false, and True or 1 is rejected.
				boolean enabled = false;
				if ("true".equals(elementText)) {
					enabled = true;
				} else if ("false".equals(elementText)) {
				} else {
					throw new XMLParseException("InvalidArgument", "IsEnabled value expects true or false.");
				}
				configuration.setEnabled(enabled);
			} else if ("Id".equals(name)) {
				configuration.setId(elementText);
			} else if ("Field".equals(name)) {
				try {
					InventoryOptionalField field = InventoryOptionalField.fromValue(elementText);
					configuration.addOptionalField(field);
				} catch (IllegalArgumentException e) {
					log.error("Invalid field value: " + elementText);
					throw new XMLParseException("InvalidArgument", "Invalid Field value.");
				}
			} else if ("Frequency".equals(name)) {
				try {
					InventorySchedule schedule = new InventorySchedule();
					// Each Frequency element replaces the schedule with a new one, and its text
					// must match a constant name exactly.
					InventoryFrequency frequency = InventoryFrequency.valueOf(elementText);
					schedule.setFrequency(frequency);
					configuration.setSchedule(schedule);
				} catch (IllegalArgumentException e) {
					throw new XMLParseException("InvalidArgument", "Frequency value expects Daily or Weekly.", e);
				}
			}
		}

		@Override
		public void endDocument() throws SAXException {
			// The checks run in this order and the first failure ends parsing. For example, a
			// document missing both Destination and Id reports the Destination error.
			if (destination == null) {
				throw new XMLParseException("InvalidArgument",
						"The XML you provided was not well-formed or did not validate against our published schema.");
			}

			if (Objects.isNull(bucketArn)) {
				throw new XMLParseException("InvalidArgument",
						"InventoryConfiguration/Destination/OOSBucketDestination/Bucket missing.");
			}

			// arn:aws:s3:::my-bucket passes, while a bare my-bucket fails with
			// InvalidOOSDestinationBucket; the other accepted prefix is tested the same way.
			if (!bucketArn.startsWith("arn:synoza:oos:::") && !bucketArn.startsWith("arn:aws:s3:::")) {
				throw new XMLParseException("InvalidOOSDestinationBucket", "Invalid Bucket ARN.");
			} else {
				destination.setBucketARN(bucketArn);
			}

			if (Objects.isNull(destination.getFormat())) {
				throw new XMLParseException("InvalidArgument",
						"InventoryConfiguration/Destination/OOSBucketDestination/Format missing.");
			}

			// A destination prefix of 513 characters fails with "The maximum size of a
			// Destination/Prefix is 512."; an absent prefix skips the check.
			if (destination.getPrefix() != null && destination.getPrefix().length() > MAX_DESTINATION_PREFIX_LENGTH) {
				String message = String.format("The maximum size of a %s is %s.",
						"Destination/Prefix",
						String.valueOf(MAX_DESTINATION_PREFIX_LENGTH));
				throw new XMLParseException("InvalidArgument", message);
			}

			// isEnabled() is compared with null, so a configuration where it returns null is
			// reported as IsEnabled missing.
			if (Objects.isNull(configuration.isEnabled())) {
				throw new XMLParseException("InvalidArgument", "IsEnabled missing.");
			}

			if (configuration.getPrefix() != null && configuration.getPrefix().length() > MAX_FILTER_PREFIX_LENGTH) {
				String message = String.format("The maximum size of a %s is %s.",
						"Filter/Prefix",
						String.valueOf(MAX_FILTER_PREFIX_LENGTH));
				throw new XMLParseException("InvalidArgument", message);
			}

			if (Objects.isNull(configuration.getId())) {
				throw new XMLParseException("InvalidArgument", "Id missing.");
			}

			// Presence is checked first so that matches is never called on a null id.
			if (!configuration.getId().matches(CONFIG_ID_REGEX)) {
				throw new XMLParseException("InvalidArgument", "Invalid id.");
			}

			if (configuration.getSchedule() == null || configuration.getSchedule().getFrequency() == null) {
				throw new XMLParseException("InvalidArgument", "Schedule/Frequency missing.");
			}

			// Attaching only after every check means a rejected document never leaves a
			// destination on configuration.
			configuration.setDestination(destination);
		}
	}

}

/*
 * Parses a VersioningConfiguration XML body. On end tags the handler stores the Status text and
 * maps MfaDelete to true, false or null. endDocument rejects any Status other than Enabled or
 * Suspended, and parse then requires a non-blank Status. doStartElement logs elements other than
 * the three known ones and does not reject them there.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.common.exception.ParseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.exception.XMLParseException;
import cn.synoza.oos.s3model.BucketVersioningConfiguration;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BucketVersioningXmlParser extends AbstractXmlParser {
    private static final Log log = LogFactory.getLog(BucketVersioningXmlParser.class);

    /** Contains the results of parsing the XML document. */
    private final BucketVersioningConfiguration configuration = new BucketVersioningConfiguration();

    /**
     * Parses a BucketVersioningConfiguration XML document.
     *
     * @param in
     *            An input stream containing the XML document to parse.
     *
     * @return The BucketVersioningConfiguration object built from the XML.
     *
     * @throws BaseException
     *             On any error parsing the document.
     */
    public BucketVersioningConfiguration parse(InputStream in) throws BaseException {
        BucketVersioningConfigurationHandler handler = new BucketVersioningConfigurationHandler();
        parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));

        // Covers an absent Status. A Status of only spaces is neither Enabled nor Suspended, so
        // endDocument would already have refused it.
        if (configuration.getStatus() == null || configuration.getStatus().trim().length() == 0) {
            throw new ParseException(400, "IllegalVersioningConfigurationException",
                    "The Versioning element must be specified.");
        }
        return configuration;
    }

    private class BucketVersioningConfigurationHandler extends StrictFormatHandler {
        /**
         * Lists Status and MfaDelete with VersioningConfiguration as their enclosing element.
         */
        private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder.builder()
                .newElement("VersioningConfiguration", "")
                .newElement("Status", "VersioningConfiguration")
                .newElement("MfaDelete", "VersioningConfiguration")
                .toContext();

        public BucketVersioningConfigurationHandler() {
            initElementContext(ELEMENT_CONTEXT);
        }

        @Override
        public void doStartElement(String uri, String name, String qName, Attributes attrs) {
            // Only logs; no exception is thrown here for an unknown name.
            if (!name.equals("VersioningConfiguration") && !name.equals("Status") && !name.equals("MfaDelete")) {
                log.warn("Ignoring unexpected tag <" + name + ">");
            }
        }

        @Override
        public void doEndElement(String uri, String name, String qName) throws SAXException {
            String elementText = getCurrentText();
            if (name.equals("Status")) {
                // A repeated Status overwrites the earlier one, so only the last value is
                // validated.
                configuration.setStatus(elementText);
            } else if (name.equals("MfaDelete")) {
                String mfaDeleteStatus = elementText;
                // Matching is exact and case-sensitive: "Enabled" gives true and "Disabled" false.
                // Anything else, such as "enabled" or empty text, sets the value to null instead
                // of failing.
                if ("Disabled".equals(mfaDeleteStatus)) {
                    configuration.setMfaDeleteEnabled(false);
                } else if ("Enabled".equals(mfaDeleteStatus)) {
                    configuration.setMfaDeleteEnabled(true);
                } else {
                    configuration.setMfaDeleteEnabled(null);
                }
            }
        }

        @Override
        public void endDocument() throws SAXException {
            // A missing Status is reported by parse()
            String status = configuration.getStatus();
            // The comparison is case-sensitive and untrimmed, so "enabled" or " Enabled" is
            // rejected as MalformedXML.
            if (status != null && !status.equals("Enabled")
                    && !status.equals("Suspended")) {
                throw new XMLParseException("MalformedXML",
                        "The XML you provided was not well-formed or did not validate against our published schema.");
            }
        }
    }
}

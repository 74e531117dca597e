/*
 * Parses an ObjectLockConfiguration XML body in two stages. While reading, the handler creates a
 * rule and a default retention on their start tags and attaches them to the shared configuration
 * on their end tags. At document end it checks structure: an ObjectLockEnabled value accepted by
 * isValidName, and, for a Rule, a DefaultRetention with a valid mode and Days or Years present but
 * not both positive. Afterwards parse checks the numbers: each given value must be positive, with
 * Days at most 36500 and Years at most 100. A body without a Rule skips the number checks.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.common.exception.ParseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.exception.XMLParseException;
import cn.synoza.oos.s3model.ObjectLockConfiguration;

import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BucketObjectLockXmlParser extends AbstractXmlParser {

    private final ObjectLockConfiguration objectLockConfiguration = new ObjectLockConfiguration();

    public ObjectLockConfiguration parse(InputStream in) throws BaseException {
        ObjectLockConfigurationHandler handler = new ObjectLockConfigurationHandler();
        parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));
        // With no Rule there is no retention to check, so the configuration is returned as parsed.
        if (Objects.isNull(objectLockConfiguration.rule)) {
            return objectLockConfiguration;
        }
        // Dereferencing defaultRetention relies on endDocument having already rejected a Rule
        // without DefaultRetention.
        ObjectLockConfiguration.DefaultRetention defaultRetention = objectLockConfiguration.rule.defaultRetention;
        // An absent value counts as 0 here, while the null tests below still tell absent from
        // explicit. Days=5 with Years=0 passes endDocument, which refuses only both positive, but
        // fails here because Years is present and not positive. Days=0 alone fails the first test,
        // since both values are then 0.
        int days = Optional.ofNullable(defaultRetention.days).orElse(0);
        int years = Optional.ofNullable(defaultRetention.years).orElse(0);
        if ((days <= 0 && years <= 0) || (defaultRetention.days != null && days <= 0)
                || (defaultRetention.years != null && years <= 0)) {
            throw new ParseException(400, "InvalidArgument",
                    "Default retention period must be a positive integer value.");
        }
        int daysUpperLimit = 36500 ;
        int yearsUpperLimit = 100;
        // The limits are inclusive: Days 36500 or Years 100 pass, while 36501 or 101 fail.
        if (days > daysUpperLimit || years > yearsUpperLimit) {
            throw new ParseException(400, "InvalidArgument",
                    "Default retention period is too large.");
        }
        return objectLockConfiguration;
    }

    private class ObjectLockConfigurationHandler extends StrictFormatHandler {

        private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder.builder()
                .newElement("ObjectLockConfiguration", "")
                .newElement("ObjectLockEnabled", "ObjectLockConfiguration")
                .newElement("Rule", "ObjectLockConfiguration")
                .newElement("DefaultRetention", "ObjectLockConfiguration,Rule")
                .newElement("Mode", "ObjectLockConfiguration,Rule,DefaultRetention")
                .newElement("Days", "ObjectLockConfiguration,Rule,DefaultRetention")
                .newElement("Years", "ObjectLockConfiguration,Rule,DefaultRetention")
                .toContext();

        /**
         * Working objects between a start tag and its end tag; they reach the configuration only
         * when DefaultRetention and Rule close.
         */
        private ObjectLockConfiguration.ObjectLockRule rule;

        private ObjectLockConfiguration.DefaultRetention defaultRetention;

        public ObjectLockConfigurationHandler() {
            initElementContext(ELEMENT_CONTEXT);
        }

        @Override
        protected void doStartElement(String uri, String name, String qName, Attributes attrs) {
            if ("Rule".equals(name)) {
                rule = new ObjectLockConfiguration.ObjectLockRule();
            } else if ("DefaultRetention".equals(name)) {
                defaultRetention = new ObjectLockConfiguration.DefaultRetention();
            }
        }

        @Override
        protected void doEndElement(String uri, String name, String qName) throws XMLParseException {
            String elementText = getCurrentText();
            if ("ObjectLockEnabled".equals(name)) {
                objectLockConfiguration.objectLockEnabled = elementText;
            } else if ("Rule".equals(name)) {
                objectLockConfiguration.rule = rule;
            } else if ("DefaultRetention".equals(name)) {
                // rule is created when Rule opens, so this relies on DefaultRetention being nested
                // inside Rule.
                rule.defaultRetention = defaultRetention;
            } else if ("Mode".equals(name)) {
                defaultRetention.mode = elementText;
            } else if ("Days".equals(name)) {
                try {
                    // Integer.parseInt accepts a leading sign, so "-5" parses here and is refused
                    // later by parse. Text such as "5.0", or digits beyond int range, throws
                    // NumberFormatException, reported as InvalidArgument.
                    defaultRetention.days = Integer.parseInt(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument",
                            "Default retention period must be a positive integer value.");
                }
            } else if ("Years".equals(name)) {
                try {
                    defaultRetention.years = Integer.parseInt(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument",
                            "Default retention period must be a positive integer value.");
                }
            }
        }

        @Override
        public void endDocument() throws SAXException {
            if (Objects.isNull(objectLockConfiguration)) {
                throw new XMLParseException("MalformedXML",
                        "The XML you provided was not well-formed or did not validate against our published schema.");
            }
            // This runs before the Rule test, so every document, with or without a Rule, must
            // carry an ObjectLockEnabled value that isValidName accepts.
            if (!ObjectLockConfiguration.ObjectLockStatus.isValidName(objectLockConfiguration.objectLockEnabled)) {
                throw new XMLParseException("MalformedXML",
                        "The XML you provided was not well-formed or did not validate against our published schema.");
            }
            if (Objects.isNull(objectLockConfiguration.rule)) {
                return;
            }
            ObjectLockConfiguration.DefaultRetention defaultRetention = objectLockConfiguration.rule.defaultRetention;
            if (Objects.isNull(defaultRetention)) {
                throw new XMLParseException("MalformedXML",
                        "The XML you provided was not well-formed or did not validate against our published schema.");
            }
            if (!ObjectLockConfiguration.ObjectLockRetentionMode.isValidName(defaultRetention.mode)) {
                throw new XMLParseException("MalformedXML",
                        "The XML you provided was not well-formed or did not validate against our published schema.");
            }
            // At least one of Days or Years must be present; their values are judged in parse.
            if (Objects.isNull(defaultRetention.days) && Objects.isNull(defaultRetention.years)) {
                throw new XMLParseException("MalformedXML",
                        "The XML you provided was not well-formed or did not validate against our published schema.");
            }
            int days = Optional.ofNullable(defaultRetention.days).orElse(0);
            int years = Optional.ofNullable(defaultRetention.years).orElse(0);
            // Only both positive is refused here; a pair with a zero or negative value is left to
            // parse, which reports InvalidArgument instead of MalformedXML.
            if (days > 0 && years > 0) {
                throw new XMLParseException("MalformedXML",
                        "The XML you provided was not well-formed or did not validate against our published schema.");
            }
        }
    }
}

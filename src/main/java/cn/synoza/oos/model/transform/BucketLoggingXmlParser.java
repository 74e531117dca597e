/*
 * Reads a BucketLoggingStatus XML body into a logging configuration. The handler copies
 * TargetBucket and TargetPrefix text on their end tags. After reading, parse rejects a prefix
 * without a bucket, or a prefix longer than 900 UTF-8 bytes. A body with neither value leaves both
 * null and passes.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.common.exception.ParseException;
import cn.synoza.oos.common.AbstractXmlParser;
import com.amazonaws.services.s3.model.BucketLoggingConfiguration;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class BucketLoggingXmlParser extends AbstractXmlParser {

    private final BucketLoggingConfiguration logging = new BucketLoggingConfiguration();

    public BucketLoggingConfiguration parse(InputStream in) throws BaseException {
        PutBucketLoggingHandler handler = new PutBucketLoggingHandler();
        parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));
        // Checks run only after the whole document is read; a bucket with no prefix needs no
        // check. Byte length, not character count, is measured: 300 characters of three bytes each
        // make 900 bytes and pass.
        if (logging.getDestinationBucketName() == null && logging.getLogFilePrefix() != null) {
            throw new ParseException(400, "InvalidArgument",
                    "If the TargetBucket element does not exist, the TargetPrefix element cannot exist either.");
        } else if (logging.getDestinationBucketName() != null && logging.getLogFilePrefix() != null) {
            // Compares the UTF-8 byte length against 900, so a 900-byte prefix passes and a 901-byte
            // one fails.
            if (logging.getLogFilePrefix().getBytes(StandardCharsets.UTF_8).length > 900) {
                throw new ParseException(400, "InvalidArgument", "The target prefix exceeds 900 bytes.");
            }
        }
        return logging;
    }

    private class PutBucketLoggingHandler extends StrictFormatHandler {

        private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder.builder()
                .newElement("BucketLoggingStatus", "")
                .newElement("LoggingEnabled", "BucketLoggingStatus")
                .newElement("TargetBucket", "BucketLoggingStatus,LoggingEnabled")
                .newElement("TargetPrefix", "BucketLoggingStatus,LoggingEnabled")
                .toContext();

        public PutBucketLoggingHandler() {
            initElementContext(ELEMENT_CONTEXT);
        }

        /**
         * No per-element state is needed, because both values come from element text at the end
         * tag.
         */
        @Override
        public void doStartElement(String uri, String name, String qName, Attributes attrs) {
        }

        @Override
        public void doEndElement(String uri, String name, String qName) {
            String elementText = getCurrentText();
            // A repeated TargetBucket or TargetPrefix overwrites the earlier value, so the last
            // one wins.
            if (name.equals("TargetBucket")) {
                logging.setDestinationBucketName(elementText);
            } else if (name.equals("TargetPrefix")) {
                logging.setLogFilePrefix(elementText);
            }
        }
    }
}

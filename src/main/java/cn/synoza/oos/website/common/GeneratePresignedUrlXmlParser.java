/*
 * Reads an XML document describing a batch presigned-URL request into a
 * GeneratePresignedUrlRequest, then validates it. Either parse method runs a fresh handler over
 * the sanitized input. The handler writes each closing element's text into the one request object
 * held by the parser, and checkParam then rejects out-of-range or missing values. Because that
 * request is created once per parser, a second parse call on the same instance writes into the
 * same fields and appends to the same object list.
 */
package cn.synoza.oos.website.common;

import cn.synoza.common.BaseException;
import cn.synoza.common.exception.ParseException;
import cn.synoza.common.utils.ServiceUtils;
import cn.synoza.oos.common.AbstractXmlParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

public class GeneratePresignedUrlXmlParser extends AbstractXmlParser {
    private static final Log log = LogFactory.getLog(GeneratePresignedUrlXmlParser.class);
    /**
     * Created in the constructor and filled by every handler this parser builds, so all parse
     * calls on one instance share it.
     */
    private final GeneratePresignedUrlRequest generatePresignedUrlRequest;

    public GeneratePresignedUrlXmlParser() {
        this.generatePresignedUrlRequest = new GeneratePresignedUrlRequest();
    }

    public GeneratePresignedUrlRequest parse(InputStream in) throws BaseException {
        GeneratePresignedUrlHandler handler = new GeneratePresignedUrlHandler();
        // The same handler both sanitizes and parses the stream. checkParam runs only after the
        // whole document is read, so a missing Expiration is caught there, not during parsing.
        parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));

        generatePresignedUrlRequest.checkParam();
        return generatePresignedUrlRequest;
    }


    public GeneratePresignedUrlRequest parse(String pathname) throws BaseException, IOException {
        GeneratePresignedUrlHandler handler = new GeneratePresignedUrlHandler();
        // try-with-resources closes the file before validation, including when parsing throws.
        try (FileInputStream fsi = new FileInputStream(pathname)) {
            parseXmlInputStream(handler, sanitizeXmlDocument(handler, fsi));
        }

        generatePresignedUrlRequest.checkParam();
        return generatePresignedUrlRequest;
    }


    private class GeneratePresignedUrlHandler extends StrictFormatHandler {
        /**
         * The element layout passed to initElementContext pairs each element name with its
         * ancestor path, e.g. Key under GeneratePresignedUrl,Object and Concurrency under
         * GeneratePresignedUrl,Limit.
         */
        private final Map<String, Set<String>> ELEMENT_CONTEXT =
                ElementContextBuilder.builder()
                        .newElement("GeneratePresignedUrl", "")
                            .newElement("Limit", "GeneratePresignedUrl")
                                .newElement("Concurrency", "GeneratePresignedUrl,Limit")
                            .newElement("Rate", "GeneratePresignedUrl,Limit")
                            .newElement("Expiration", "GeneratePresignedUrl")
                            .newElement("Object", "GeneratePresignedUrl")
                                .newElement("Key", "GeneratePresignedUrl,Object")
                        .toContext();

        /**
         * Holds the last non-empty Key seen inside the current Object, and is cleared when that
         * Object closes.
         */
        private String currentObject = null;

        public GeneratePresignedUrlHandler() {
            initElementContext(ELEMENT_CONTEXT);
        }

        @Override
        public void doStartElement(String uri, String name,
                                   String qName, Attributes attrs) {
        }

        @Override
        public void doEndElement(String uri, String name, String qName) {
            String elementText = this.getCurrentText();

            if (name.equals("Key")) {
                // An empty or absent Key leaves currentObject unchanged, so an Object whose only
                // Key is empty adds nothing to the list.
                if (elementText == null || elementText.isEmpty()) {
                    return;
                } else {
                    currentObject = elementText;
                }
            } else if (name.equals("Object")) {
                if (currentObject != null) {
                    generatePresignedUrlRequest.objects.add(currentObject);
                }
                // Resetting after each Object keeps a Key from carrying over into the next Object.
                currentObject = null;
            } else if (name.equals("Concurrency")) {
                // Integer.parseInt throws NumberFormatException for text such as "abc" or an empty
                // string. Range checks wait for checkParam, so "0" is stored here and rejected
                // later.
                generatePresignedUrlRequest.setConcurrency(Integer.parseInt(elementText));
            } else if (name.equals("Rate")) {
                generatePresignedUrlRequest.setRate(Integer.parseInt(elementText));
            } else if (name.equals("Expiration")) {
                try {
                    generatePresignedUrlRequest.setExpiration(ServiceUtils.parseIso8601Date(elementText));
                } catch (java.text.ParseException e) {
                    // An unparsable date is stored as null, which checkParam turns into the
                    // invalid-expiration 400 error, the same result as omitting Expiration
                    // entirely.
                    generatePresignedUrlRequest.setExpiration(null);
                }
            }
        }
    }

    public class GeneratePresignedUrlRequest {
        private Integer concurrency;
        private Integer rate;
        private Date expiration;
        public Integer getConcurrency() {
            return concurrency;
        }
        public void setConcurrency(Integer concurrency) {
            this.concurrency = concurrency;
        }
        public Integer getRate() {
            return rate;
        }
        public void setRate(Integer rate) {
            this.rate = rate;
        }
        public Date getExpiration() {
            return expiration;
        }
        public void setExpiration(Date expiration) {
            this.expiration = expiration;
        }
        private List<String> objects = new ArrayList<>();
        public List<String> getObjects() {
            return objects;
        }

        /**
         * Checks run in the order rate, concurrency, expiration, object count, and the first
         * failure is thrown. A null rate or concurrency passes: Rate 0 fails, while a document
         * with no Rate element passes.
         */
        public void checkParam() throws ParseException {
            if (rate != null && rate < 1) {
                throw new ParseException(HttpServletResponse.SC_BAD_REQUEST, "InvalidArgument", "x-amz-limitrate invalid. The input should be positive integer.");
            }
            if (concurrency != null && concurrency < 1) {
                throw new ParseException(HttpServletResponse.SC_BAD_REQUEST, "InvalidArgument", "x-amz-limit concurrency invalid. The input should be positive integer.");
            }
            if (expiration == null) {
                throw new ParseException(HttpServletResponse.SC_BAD_REQUEST, "InvalidArgument", "Invalid expiration. The expiration should be a valid iso8601 date format string.");
            }
            // Exactly 1000 keys pass, and 1001 fail.
            if (objects.size() > 1000) {
                throw new ParseException(HttpServletResponse.SC_BAD_REQUEST, "InvalidArgument", "Up to 1000 objects are supported");
            }
        }
    }
}

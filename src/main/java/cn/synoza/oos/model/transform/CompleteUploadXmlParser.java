/*
 * Reads a CompleteMultipartUpload request body into a list of PartETag values in document order.
 * The handler creates a PartETag when a Part starts and fills its number and ETag as those child
 * elements end. It appends the PartETag to the parser's list when the Part ends, and parse returns
 * that list once the stream is consumed.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.exception.XMLParseException;
import com.amazonaws.services.s3.model.PartETag;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class CompleteUploadXmlParser extends AbstractXmlParser {

    /**
     * Filled by the handler and returned by parse; a second parse on the same instance appends to
     * the same list.
     */
    private final List<PartETag> partETags = new ArrayList<PartETag>();

    public List<PartETag> parse(InputStream in) throws BaseException{

        CompleteUploadHandler handler = new CompleteUploadHandler();
        parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));

        return partETags;
    }

    private class CompleteUploadHandler extends StrictFormatHandler {
        private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder
            .builder()
            .newElement("CompleteMultipartUpload", "")
            .newElement("Part", "CompleteMultipartUpload")
            .newElement("PartNumber", "CompleteMultipartUpload,Part")
            .newElement("ETag", "CompleteMultipartUpload,Part").toContext();

        /** The part currently being processed */
        private PartETag currentPart = null;

        public CompleteUploadHandler() {
            initElementContext(ELEMENT_CONTEXT);
        }

        @Override
		public void doStartElement(String uri, String name, String qName,
				Attributes attrs) {
            if (name.equals("Part")) {
                // Starts with placeholder values, which stay in place if the Part has no
                // PartNumber or ETag child.
                currentPart = new PartETag(0, "");
            }
        }

        @Override
		public void doEndElement(String uri, String name, String qName) throws XMLParseException {
            String elementText = getCurrentText();
            if (name.equals("PartNumber")) {
            	try {
					// Empty, null or non-numeric text makes Integer.parseInt throw, and this is
					// reported as InvalidPart: for example "3" sets part 3, while "abc" or
					// "99999999999" fails.
					currentPart.setPartNumber(Integer.parseInt(elementText));
				} catch (NumberFormatException e) {
					throw new XMLParseException("InvalidPart","One or more of the specified parts could not be found. The part may not have been uploaded, or the specified entity tag may not match the part's entity tag.");
				}
            } else if (name.equals("ETag")) {
                currentPart.setETag(elementText);
            } else if (name.equals("Part")) {
                // No sorting or duplicate check happens here; parts are kept exactly as listed.
                partETags.add(currentPart);
            }
        }
    }
}

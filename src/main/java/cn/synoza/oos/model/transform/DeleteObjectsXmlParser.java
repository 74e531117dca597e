/*
 * Reads a plain multi-object Delete request, made of a Quiet flag and a list of Object keys, into
 * a DeleteObjectsRequest. The handler does all its work on end tags: each Key end creates an
 * entry, each Object end appends that entry to a list, and the Delete end gives the list to the
 * request. parse runs checkParam on the request before returning it.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.model.DeleteObjectsRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class DeleteObjectsXmlParser extends AbstractXmlParser {

    /**
     * Shared between parse and the handler, which fills its keys and its quiet flag.
     */
    private final DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest("");

    public DeleteObjectsRequest parse(InputStream in) throws BaseException{

        DeleteMultipleObjectsHandler handler = new DeleteMultipleObjectsHandler();
        parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));
        deleteObjectsRequest.checkParam();
        return deleteObjectsRequest;
    }

    private class DeleteMultipleObjectsHandler extends StrictFormatHandler {
        private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder
            .builder().newElement("Delete", "")
            .newElement("Quiet", "Delete").newElement("Object", "Delete")
            .newElement("Key", "Delete,Object").toContext();

        private List<DeleteObjectsRequest.KeyVersion> objects = null;

        private DeleteObjectsRequest.KeyVersion currentObject = null;

        public DeleteMultipleObjectsHandler() {
            initElementContext(ELEMENT_CONTEXT);
            // Created in the constructor, so setKeys at the Delete end receives a list, which is
            // empty when there were no Object elements.
            objects = new ArrayList<DeleteObjectsRequest.KeyVersion>();
        }

        @Override
		public void doStartElement(String uri, String name, String qName,
				Attributes attrs) {

        }

        @Override
		public void doEndElement(String uri, String name, String qName) {
            String elementText = getCurrentText();
            if (name.equals("Key")) {
                // An empty Key is skipped and creates no entry.
                if (elementText==null||elementText.length() == 0) return;
                // A later Key in the same Object replaces this entry, so only the last non-empty
                // Key per Object is kept.
                currentObject = new DeleteObjectsRequest.KeyVersion(elementText);
            } else if (name.equals("Object")) {
                objects.add(currentObject);
                currentObject = null;
            } else if (name.equals("Quiet")) {
                // True only for "true" in any letter case; any other text, or none, leaves Quiet
                // off.
                deleteObjectsRequest.setQuiet(Boolean.parseBoolean(elementText));
            } else if (name.equals("Delete")) {
                deleteObjectsRequest.setKeys(objects);
            }
        }
    }
}

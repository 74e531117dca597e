/*
 * Reads a Delete request that lists objects by Key and VersionId into a DeleteMultipleVersionObj.
 * While inside Delete, the handler builds one KeyVersion per Object from its Key and VersionId end
 * tags and appends it to a local list when the Object ends. It hands the list to the result when
 * Delete ends, while Quiet, ErrorContinued and Reserve are written straight into the result. parse
 * then runs checkParam on the filled result.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.DeleteMultipleVersionObj;
import cn.synoza.oos.common.exception.XMLParseException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DeleteGWObjectsXmlParser extends AbstractXmlParser {

	/**
	 * Shared result returned by parse.
	 */
	private final DeleteMultipleVersionObj multipleVersionObjects = new DeleteMultipleVersionObj();

	public DeleteMultipleVersionObj parse(InputStream in) throws BaseException {

		DeleteMultipleVersionObjectsHandler handler = new DeleteMultipleVersionObjectsHandler();
		parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));
		multipleVersionObjects.checkParam();
		return multipleVersionObjects;
	}

	private class DeleteMultipleVersionObjectsHandler extends
			StrictFormatHandler {

		private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder
                .builder()
                .newElement("Delete", "")
                .newElement("ErrorContinued", "Delete")
                .newElement("Reserve", "Delete")
                .newElement("Quiet", "Delete")
                .newElement("Object", "Delete")
                .newElement("Key", "Delete,Object")
                .newElement("VersionId", "Delete,Object")
                .toContext();

		/**
		 * Collected entries, given to the result only on the Delete end tag, so nothing is set if
		 * Delete never closes.
		 */
		private final List<DeleteMultipleVersionObj.KeyVersion> objects;

		private boolean inDelete = false;

		private DeleteMultipleVersionObj.KeyVersion currentObject = null;

		public DeleteMultipleVersionObjectsHandler() {
			initElementContext(ELEMENT_CONTEXT);
			objects = new ArrayList<DeleteMultipleVersionObj.KeyVersion>();
		}

		@Override
		public void doStartElement(String uri, String name, String qName,
				Attributes attrs) {
			if ("Delete".equals(name)) {
				inDelete = true;
				return;
			}
		}

		@Override
		public void doEndElement(String uri, String name, String qName)
				throws XMLParseException {

			// End tags outside Delete are ignored; the flag is set only by the Delete start tag.
			if (!inDelete ) {
				return;
			}
			String elementText = getCurrentText();
			if ("Key".equals(name)) {
				// A blank Key (empty or whitespace only) is ignored and does not create an entry.
				if(StringUtils.isBlank(elementText)){return;}
				// Created lazily by whichever of Key or VersionId ends first, so either order
				// inside Object fills the same entry.
				if(currentObject == null){
					currentObject = new DeleteMultipleVersionObj.KeyVersion();
				}
				currentObject.setKey(elementText);
				return;
			} else if ("VersionId".equals(name)) {	
				if(currentObject == null){
					currentObject = new DeleteMultipleVersionObj.KeyVersion();
				}
				// Empty, non-numeric or out-of-range text is rejected as InvalidArgument; for
				// example "12" sets version 12.
				try {
					currentObject.setVersion(Long.parseLong(elementText));
				} catch (NumberFormatException e) {
					throw new XMLParseException("InvalidArgument", "The value of versionId must be between 0~9223372036854775806.");
				}
				return;
			} else if ("Object".equals(name)) {
				objects.add(currentObject);
				// Cleared so that the next Object starts a new entry.
				currentObject = null;
				return;
			} else if ("Quiet".equals(name)) {
				// Boolean.parseBoolean gives true only for "true" in any case, so Quiet is off by
				// default, while ErrorContinued and Reserve below are on unless the text is
				// "false".
				multipleVersionObjects.setQuiet(Boolean.parseBoolean(elementText));
			} else if ("ErrorContinued".equals(name)) {
				multipleVersionObjects.setErrorContinue(!"false".equalsIgnoreCase(elementText));
			} else if ("Reserve".equals(name)) {
				multipleVersionObjects.setReserve(!"false".equalsIgnoreCase(elementText));
			}else if ("Delete".equals(name)) {
				multipleVersionObjects.setObjects(objects);
				inDelete = false;
			}
			return;
		}
		
		@Override
		public void endDocument() throws SAXException {
			if(null == objects){
				throw new XMLParseException("MalformedXML","The XML you provided was not well-formed or did not validate against our published schema.");
			}
		}
	}

}

/*
 * Reads a Delete request that selects objects by Prefix, optionally with Marker, Max-keys and
 * VersionId, into a DeleteMultipleVersionObjByPrefix. The handler records values only after the
 * Delete start tag has been seen, writing each child's text into the shared result on its end tag.
 * After parsing, parse calls checkParam on the result before returning it, so validation sees the
 * fully filled object.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.DeleteMultipleVersionObjByPrefix;
import cn.synoza.oos.common.exception.XMLParseException;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;

public class DeleteGWObjectsByPrefixXmlParser extends AbstractXmlParser {

	/**
	 * Result object shared between parse and the handler.
	 */
	private final DeleteMultipleVersionObjByPrefix prefix = new DeleteMultipleVersionObjByPrefix();

	public DeleteMultipleVersionObjByPrefix parse(InputStream in)
			throws BaseException {

		DeleteMultipleVersionObjByPrefixHandler handler = new DeleteMultipleVersionObjByPrefixHandler();
		parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));
		prefix.checkParam();
		return prefix;
	}

	private class DeleteMultipleVersionObjByPrefixHandler extends
			StrictFormatHandler {

		private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder
                .builder()
                .newElement("Delete", "")
                .newElement("ErrorContinued", "Delete")
                .newElement("Reserve", "Delete")
                .newElement("Quiet", "Delete")
                .newElement("Prefix", "Delete")
                .newElement("Marker", "Delete")
                .newElement("Max-keys", "Delete")
                .newElement("VersionId", "Delete")
                .toContext();

		/**
		 * Gates doEndElement, so end tags seen before Delete starts or after it ends are ignored.
		 */
		private boolean inDelete = false;

		public DeleteMultipleVersionObjByPrefixHandler() {
			initElementContext(ELEMENT_CONTEXT);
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

			if (!inDelete ) {
				return;
			}
			String elementText = getCurrentText();
			if ("Prefix".equals(name)) {
				prefix.setPrefix(elementText);
				return;
			} else if("Marker".equals(name)){
				prefix.setMarker(elementText);
				return;
			}else if("Max-keys".equals(name)){
				// An empty or missing Max-keys is skipped, leaving the result's existing value.
				// Any text that is not an int, such as "ten" or "99999999999", fails with
				// InvalidArgument.
				if(StringUtils.isNotEmpty(elementText)){
					try {
						prefix.setMaxKey(Integer.parseInt(elementText));
					} catch (NumberFormatException e) {
						throw new XMLParseException("InvalidArgument", "Max-keys must be greater than zero.");
					}
				}
				return;
			}else if("VersionId".equals(name)){
				try{
					// Unlike Max-keys, an empty VersionId is not skipped: Long.parseLong throws on
					// empty or null text, so that case is also reported as InvalidArgument.
					prefix.setVersionId(Long.parseLong(elementText));
				} catch (NumberFormatException e) {
					throw new XMLParseException("InvalidArgument", "The value of versionId must be between 0~9223372036854775806.");
				}
				return;
			}else if("ErrorContinued".equals(name)){
				// On unless switched off: only "false" in any letter case disables it, so "FALSE"
				// gives false while "no" or empty text gives true.
				prefix.setErrorContinue(!"false".equalsIgnoreCase(elementText));
				return;
			}else if("Quiet".equals(name)){
				// The opposite default: only "true" in any letter case turns Quiet on.
				prefix.setQuiet("true".equalsIgnoreCase(elementText));
				return;
			}else if("Reserve".equals(name)){
				// Same rule as ErrorContinued: on unless the text is "false".
				prefix.setReserve(!"false".equalsIgnoreCase(elementText));
				return;
			}else if ("Delete".equals(name)) {
				inDelete = false;
				return;
			}
						
		}
	}
}

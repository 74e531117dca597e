/*
 * Builds a bucket location result from a CreateBucketConfiguration XML body by running a SAX-style
 * handler over the sanitized stream. The handler tracks which constraint element opened last. It
 * collects the metadata region and a data location with its type, schedule strategy and region
 * list. Both are copied into the parser's result only when the root element closes. Text for Type
 * or ScheduleStrategy that names no enum constant becomes an InvalidLocationConstraint error.
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.exception.XMLParseException;
import cn.synoza.oos.model.SynozaGetBucketLocationResult;
import cn.synoza.oos.s3model.SynozaBucketDataLocation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class BucketLocationXmlParser extends AbstractXmlParser {

    /**
     * Held on the parser, not the handler: the inner handler fills it through the enclosing
     * instance, and parse returns this same object.
     */
    private final SynozaGetBucketLocationResult bucketLocationResult = new SynozaGetBucketLocationResult();

    public SynozaGetBucketLocationResult parse(InputStream in) throws BaseException {
        BucketLocationHandler handler = new BucketLocationHandler();
        parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));
        return bucketLocationResult;
    }

    private class BucketLocationHandler extends StrictFormatHandler {
        /**
         * Each entry pairs an element name with a comma-separated chain of enclosing elements.
         * Location is listed twice so it is allowed both inside LocationList and directly under
         * MetadataLocationConstraint.
         */
        private final Map<String, Set<String>> ELEMENT_CONTEXT = ElementContextBuilder.builder()
                .newElement("CreateBucketConfiguration", "")
                .newElement("MetadataLocationConstraint", "CreateBucketConfiguration")
                .newElement("DataLocationConstraint", "CreateBucketConfiguration")
                .newElement("Type", "CreateBucketConfiguration,DataLocationConstraint")
                .newElement("LocationList", "CreateBucketConfiguration,DataLocationConstraint")
                .newElement("Location", "CreateBucketConfiguration,DataLocationConstraint,LocationList")
                .newElement("Location", "CreateBucketConfiguration,MetadataLocationConstraint")
                .newElement("ScheduleStrategy", "CreateBucketConfiguration,DataLocationConstraint")
                .toContext();

        private String metaRegion = null;
        private SynozaBucketDataLocation dataLocation = null;
        private boolean isMetaRegion = false;
        private boolean isDataRegion = false;
        private List<String> dataRegions = null;

        public BucketLocationHandler() {
            initElementContext(ELEMENT_CONTEXT);
        }

        @Override
        public void doStartElement(String uri, String name, String qName, Attributes attrs) {
            // The two flags clear each other, so a later Location is credited to whichever
            // constraint element opened most recently.
            if (name.equals("MetadataLocationConstraint")) {
                isMetaRegion = true;
                isDataRegion = false;
            }

            if (name.equals("DataLocationConstraint")) {
                isDataRegion = true;
                isMetaRegion = false;
                // A new data location per DataLocationConstraint; the Type, ScheduleStrategy and
                // LocationList end tags write into it.
                dataLocation = new SynozaBucketDataLocation();
            }

            if (name.equals("LocationList")) {
                dataRegions = new ArrayList<>();
            }
        }

        @Override
        public void doEndElement(String uri, String name, String qName) throws XMLParseException {
            String elementText = getCurrentText();
            // Branch order matters: while isMetaRegion is set, a Location takes this branch and is
            // never added to dataRegions.
            if (name.equals("Location") && isMetaRegion) {
                metaRegion = elementText;
            } else if (name.equals("Type")) {
                try {
                    // valueOf needs the exact constant name, case included, so any other text
                    // raises IllegalArgumentException, reported as InvalidLocationConstraint.
                    dataLocation.setType(SynozaBucketDataLocation.SynozaBucketDataType.valueOf(elementText));
                } catch (IllegalArgumentException e) {
                    throw new XMLParseException("InvalidLocationConstraint", "The specified location constraint is not valid.");
                }
            } else if (name.equals("ScheduleStrategy")) {
                try {
                    dataLocation.setStragegy(SynozaBucketDataLocation.SynozaBucketDataScheduleStrategy.valueOf(elementText));
                } catch (IllegalArgumentException e) {
                    throw new XMLParseException("InvalidLocationConstraint", "The specified location constraint is not valid.");
                }
            } else if (name.equals("Location") && isDataRegion) {
                dataRegions.add(elementText);
            } else if (name.equals("LocationList")) {
                // The list is attached when LocationList closes, after its Location children were
                // appended to it.
                dataLocation.setDataRegions(dataRegions);
            } else if (name.contains("BucketConfiguration")) {
                bucketLocationResult.setMetaRegion(metaRegion);
                bucketLocationResult.setDataLocation(dataLocation);
            }
        }
    }
}

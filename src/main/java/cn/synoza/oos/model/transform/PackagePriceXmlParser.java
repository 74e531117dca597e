/*
 * Turns a package pricing XML document into one PackageMeta. A SAX-style handler copies the text
 * of each recognised child element into the matching field when that element ends. parse builds
 * the handler, which registers the accepted element layout when it is constructed, and then passes
 * the stream through the base class's sanitising and parsing steps with that handler. The handler
 * writes straight into the parser's packageMeta, which parse then returns. Any numeric field whose
 * text does not convert aborts the whole parse with XMLParseException("InvalidArgument").
 */
package cn.synoza.oos.model.transform;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.AbstractXmlParser;
import cn.synoza.oos.common.exception.XMLParseException;
import cn.synoza.oos.metadata.PackageMeta;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class PackagePriceXmlParser extends AbstractXmlParser {

    /**
     * This object belongs to the parser instance and is shared with the inner handler. Each parse
     * call fills and returns this same object, so a field absent from a later document keeps the
     * value an earlier document set.
     */
    private final PackageMeta packageMeta = new PackageMeta();

	/**
	 * The handler is created first because both the sanitising step and the parsing step receive
	 * the same handler. The return value is the field above itself.
	 */
	public PackageMeta parse(InputStream in) throws BaseException {
		PackageHandler handler = new PackageHandler();
		parseXmlInputStream(handler, sanitizeXmlDocument(handler, in));
        return this.packageMeta;
	}

    /**
     * This is a non-static inner class so that its end-element callback can write to the enclosing
     * parser's packageMeta.
     */
    private class PackageHandler extends AbstractXmlParser.StrictFormatHandler {

        /**
         * Package is paired with an empty string, and every field element is paired with Package
         * as the second argument. Each field element named here has a matching branch in
         * doEndElement.
         */
        private final Map<String, Set<String>> ELEMENT_CONTEXT = AbstractXmlParser.ElementContextBuilder.builder()
                .newElement("Package", "")
                .newElement("ID", "Package")
                .newElement("Name", "Package")
                .newElement("Storage", "Package")
                .newElement("Flow", "Package")
                .newElement("GHRequest", "Package")
                .newElement("OtherRequest", "Package")
                .newElement("Duration", "Package")
                .newElement("CostPrice", "Package")
                .newElement("PackagePrice", "Package")
                .newElement("Discount", "Package")
                .newElement("IsValid", "Package")
                .newElement("IsVisible", "Package")
                .newElement("RoamUpload", "Package")
                .newElement("RoamFlow", "Package")
                .newElement("NoNetFlow", "Package")
                .newElement("NoNetGHReq", "Package")
                .newElement("NoNetOtherReq", "Package")
                .newElement("NoNetRoamFlow", "Package")
                .newElement("NoNetRoamUpload", "Package")
                .newElement("SpamRequest", "Package")
                .newElement("Porn", "Package").toContext();

        public PackageHandler() {
            initElementContext(ELEMENT_CONTEXT);
        }

        /**
         * Nothing is recorded when an element starts; every value is read when the element ends,
         * through getCurrentText.
         */
        @Override
        public void doStartElement(String uri, String name, String qName, Attributes attrs) {
        }
        /**
         * Dispatches on the local name, not on qName, and converts the element text to the field's
         * type. The Package element itself, and any other name, match no branch and are ignored.
         */
        @Override
		public void doEndElement(String uri, String name, String qName)
				throws XMLParseException {
        	
            String elementText = getCurrentText();

            // The text is parsed as an int, so text with surrounding spaces or outside the int
            // range fails. For example, "42" gives 42, while " 42" and "3000000000" both throw
            // InvalidArgument.
            if (name.equals("ID")) {
                try {
                    packageMeta.packageId = Integer.parseInt(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("Name")) {
                // The text is stored as-is with no conversion, so this branch never raises
                // InvalidArgument.
                packageMeta.name = elementText;
            } else if (name.equals("Storage")) {
                try {
                    // This branch has no empty-text guard like the one used further down. Empty
                    // text therefore makes parseLong throw, and an empty Storage element rejects
                    // the whole document.
                    packageMeta.storage = Long.parseLong(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("Flow")) {
                try {
                    packageMeta.flow = Long.parseLong(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("GHRequest")) {
                try {
                    packageMeta.ghRequest = Long.parseLong(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("OtherRequest")) {
                try {
                    packageMeta.otherRequest = Long.parseLong(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("Duration")) {
                try {
                    packageMeta.duration = Long.parseLong(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("CostPrice")) {
                try {
                    // Double.parseDouble accepts forms such as "12.5" or "1e3" (which gives
                    // 1000.0) and ignores surrounding whitespace, unlike the integer parsers
                    // above.
                    packageMeta.costPrice = Double.parseDouble(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("PackagePrice")) {
                try {
                    packageMeta.packagePrice = Double.parseDouble(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("Discount")) {
                try {
                    packageMeta.discount = Double.parseDouble(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("IsValid")) {
                try {
                    // Byte.parseByte limits the value to -128..127, so "1" stores 1 while "200"
                    // throws InvalidArgument.
                    packageMeta.isValid = Byte.parseByte(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("IsVisible")) {
                try {
                    packageMeta.isVisible = Byte.parseByte(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("RoamUpload")) {
                try {
                    packageMeta.roamUpload = Long.parseLong(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("RoamFlow")) {
                try {
                    packageMeta.roamFlow = Long.parseLong(elementText);
                } catch (NumberFormatException e) {
                    throw new XMLParseException("InvalidArgument");
                }
            } else if (name.equals("NoNetFlow")) {
                // From here on, null or empty text skips the assignment and leaves the field with
                // whatever value it already held. Non-empty text must still be a valid long.
                if (elementText != null && !elementText.equals("")) {
					try {
						packageMeta.noNetFlow = Long.parseLong(elementText);
					} catch (NumberFormatException e) {
						throw new XMLParseException("InvalidArgument");
					}
                }
            } else if (name.equals("NoNetGHReq")) {
            	if (elementText != null && !elementText.equals("")) {
					try {
						packageMeta.noNetGHReq = Long.parseLong(elementText);
					} catch (NumberFormatException e) {
						throw new XMLParseException("InvalidArgument");
					}
            	}
            } else if (name.equals("NoNetOtherReq")) {
            	if (elementText != null && !elementText.equals("")) {
					try {
						packageMeta.noNetOtherReq = Long.parseLong(elementText);
					} catch (NumberFormatException e) {
						throw new XMLParseException("InvalidArgument");
					}
            	}
            } else if (name.equals("NoNetRoamFlow")) {
            	if (elementText != null && !elementText.equals("")) {
					try {
						packageMeta.noNetRoamFlow = Long.parseLong(elementText);
					} catch (NumberFormatException e) {
						throw new XMLParseException("InvalidArgument");
					}
            	}
            } else if (name.equals("NoNetRoamUpload")) {
            	if (elementText != null && !elementText.equals("")) {
					try {
						packageMeta.noNetRoamUpload = Long.parseLong(elementText);
					} catch (NumberFormatException e) {
						throw new XMLParseException("InvalidArgument");
					}
            	}
            } else if (name.equals("SpamRequest")) {
                if (elementText != null && !elementText.equals("")) {
					try {
						packageMeta.spamRequest = Long.parseLong(elementText);
					} catch (NumberFormatException e) {
						throw new XMLParseException("InvalidArgument");
					}
                }
			} else if (name.equals("Porn")) {
				// This follows the same optional handling as the branches after RoamFlow: empty
				// Porn text leaves porn untouched, while "abc" throws InvalidArgument.
				if (elementText != null && !elementText.equals("")) {
					try {
						packageMeta.porn = Long.parseLong(elementText);
					} catch (NumberFormatException e) {
						throw new XMLParseException("InvalidArgument");
					}
				}
			}
        }

    }

}

package cn.synoza.oos.common.exception;

import org.xml.sax.SAXException;

/**
 * Thrown by a request-body handler to end the parse with an S3 error code; the parser answers it
 * as a 400 with that code and message.
 */
public class XMLParseException extends SAXException {
    private static final long serialVersionUID = 1L;
    private final String code;

    public XMLParseException(String code) {
        this(code, null);
    }

    public XMLParseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public XMLParseException(String code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package cn.synoza.common.exception;

import cn.synoza.common.BaseException;

/**
 * A request body that could not be parsed or broke a rule. The form without a status answers 400.
 */
public class ParseException extends BaseException {
    private static final long serialVersionUID = 1L;

    public ParseException(int status, String code, String message) {
        super(status, code, message);
    }

    public ParseException(String detail, String code, String message) {
        super(detail, 400, code, message);
    }
}

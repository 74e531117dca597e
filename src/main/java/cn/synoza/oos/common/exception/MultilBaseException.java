package cn.synoza.oos.common.exception;

import cn.synoza.common.BaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Several errors of one request, one per item (for example one per user name). Thrown as a whole,
 * it answers with the status, code and message of the first error appended.
 */
public class MultilBaseException extends BaseException {
    private static final long serialVersionUID = 1L;
    private final List<MultilBaseException> exceptionList = new ArrayList<>();

    public MultilBaseException() {
        super(400, null);
    }

    /**
     * @param name the item the error is about, given as the message
     */
    public MultilBaseException(int status, String code, String name) {
        super(status, code, name);
    }

    public void appendException(MultilBaseException e) {
        if (exceptionList.isEmpty()) {
            status = e.status;
            code = e.code;
            message = e.message;
        }
        exceptionList.add(e);
    }

    public List<MultilBaseException> getExceptionList() {
        return exceptionList;
    }
}

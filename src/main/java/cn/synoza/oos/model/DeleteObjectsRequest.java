package cn.synoza.oos.model;

import cn.synoza.common.exception.ParseException;

import java.util.List;

/**
 * A multi-object delete: the AWS SDK request with the checks the service applies to its body.
 */
public class DeleteObjectsRequest extends com.amazonaws.services.s3.model.DeleteObjectsRequest {
    private static final long serialVersionUID = 1L;

    public DeleteObjectsRequest(String bucketName) {
        super(bucketName);
    }

    /**
     * A request names 1 to 1000 objects, each with a key; else MalformedXML.
     */
    public void checkParam() throws ParseException {
        List<KeyVersion> keys = getKeys();
        if (keys.isEmpty() || keys.size() > 1000 || keys.contains(null)) {
            throw new ParseException(400, "MalformedXML",
                    "The XML you provided was not well-formed or did not validate against our published schema.");
        }
    }
}

package cn.synoza.oos.server.management;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.oos.metadata.OwnerMeta;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/** What the management console's handlers share: parameter checks, masking and response writing. */
public class Common {
    /** An owner's id, which follows from the name. */
    public static long getOwnerIdByName(String name) {
        return new OwnerMeta(name).getId();
    }

    /**
     * With mask, the name with all but its first and last characters as "*"; for an email
     * (isEmail and an "@"), only the part before the "@" is masked: "alice@example.com" gives
     * "a***e@example.com".
     */
    public static String dataMasking(String name, boolean mask, boolean isEmail) {
        if (!mask || name == null) {
            return name;
        }
        int at = isEmail ? name.indexOf('@') : -1;
        String local = at < 0 ? name : name.substring(0, at);
        String masked = local.length() <= 2 ? StringUtils.repeat('*', local.length())
                : local.charAt(0) + "***" + local.charAt(local.length() - 1);
        return at < 0 ? masked : masked + name.substring(at);
    }

    public static void writeJsonResponseEntity(HttpServletResponse resp, String body) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(body.getBytes(Consts.CS_UTF8));
    }

    /** The body as a download named fileName.type. */
    public static void writeResponseEntity(HttpServletResponse resp, String body, String type, String fileName)
            throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/" + type + ";charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "." + type + "\"");
        resp.getOutputStream().write(body.getBytes(Consts.CS_UTF8));
    }

    /** The same, led by a UTF-8 byte order mark so that spreadsheet programs read the text as UTF-8. */
    public static void writeResponseCsvWithBom(HttpServletResponse resp, String body, String type, String fileName)
            throws IOException {
        writeResponseEntity(resp, "\ufeff" + body, type, fileName);
    }

    /** 400 InvalidArgument when value is not in [min, max]. */
    public static void checkNumRange(int min, int max, int value) throws BaseException {
        if (value < min || value > max) {
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "InvalidArgument",
                    "The value " + value + " is not in range [" + min + "~" + max + "]");
        }
    }

    /** 400 InvalidArgument when the parameter is missing or blank. */
    public static void checkParameterInvalid(String value, String name) throws BaseException {
        if (StringUtils.isBlank(value)) {
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "InvalidArgument", name + " is empty.");
        }
    }

    /** 400 InvalidArgument when a required value (a header) is missing or blank. */
    public static void checkParameter(String value) throws BaseException {
        checkParameterInvalid(value, "A required parameter");
    }
}

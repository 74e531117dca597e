package common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Writes an object's instance fields, private ones included, as a JSON object keyed by field name.
 * Null fields are left out.
 */
public class JsonUtils {
    public static String toJson(Object obj) {
        JSONObject jo = new JSONObject();
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || jo.has(f.getName()))
                    continue;
                f.setAccessible(true);
                try {
                    jo.putOpt(f.getName(), f.get(obj));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return jo.toString();
    }
}

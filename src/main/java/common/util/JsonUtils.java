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

    /**
     * Sets target's instance fields from the JSON object's keys of the same names (String, number
     * and boolean fields); other keys are passed over.
     */
    public static void fromJson(Object target, String json) {
        JSONObject jo = new JSONObject(json);
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !jo.has(f.getName()) || jo.isNull(f.getName()))
                    continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                try {
                    if (t == long.class || t == Long.class)
                        f.set(target, jo.getLong(f.getName()));
                    else if (t == int.class || t == Integer.class)
                        f.set(target, jo.getInt(f.getName()));
                    else if (t == boolean.class || t == Boolean.class)
                        f.set(target, jo.getBoolean(f.getName()));
                    else if (t == double.class || t == Double.class)
                        f.set(target, jo.getDouble(f.getName()));
                    else if (t == String.class)
                        f.set(target, jo.get(f.getName()).toString());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}

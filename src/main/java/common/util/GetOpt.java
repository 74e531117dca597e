package common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Command-line options. The spec lists the options: a letter ("v") or a bracketed name ("[bucket]")
 * for each, followed by ':' when it takes a value; without ':' it is a flag. So
 * "[bucket]:[delete]" reads "-bucket b1 -delete" and "v:c" reads "-v 3 -c". An option not in the
 * spec, or one missing its value, is refused.
 */
public class GetOpt {
    private final Map<String, String> opts = new HashMap<String, String>();

    public GetOpt(String spec, String[] args) {
        Map<String, Boolean> takesValue = new HashMap<String, Boolean>();
        for (int i = 0; i < spec.length();) {
            int end = spec.charAt(i) == '[' ? spec.indexOf(']', i) + 1 : i + 1;
            String name = spec.charAt(i) == '[' ? spec.substring(i + 1, end - 1) : spec.substring(i, end);
            boolean hasValue = end < spec.length() && spec.charAt(end) == ':';
            takesValue.put(name, hasValue);
            i = hasValue ? end + 1 : end;
        }
        for (int i = 0; i < args.length; i++) {
            String name = args[i].startsWith("-") ? args[i].substring(1) : args[i];
            Boolean hasValue = takesValue.get(name);
            if (!args[i].startsWith("-") || hasValue == null)
                throw new IllegalArgumentException("Unknown option: " + args[i]);
            if (hasValue && i + 1 == args.length)
                throw new IllegalArgumentException("Option " + args[i] + " needs a value");
            opts.put(name, hasValue ? args[++i] : "");
        }
    }

    public boolean hasOpt(String name) {
        return opts.containsKey(name);
    }

    /** The option's value, "" for a flag that is set, null when absent. */
    public String getOpt(String name) {
        return opts.get(name);
    }

    public String getOpt(String name, String defaultValue) {
        return opts.containsKey(name) ? opts.get(name) : defaultValue;
    }

    public int getInt(String name, int defaultValue) {
        return opts.containsKey(name) ? Integer.parseInt(opts.get(name)) : defaultValue;
    }

    public long getLong(String name, long defaultValue) {
        return opts.containsKey(name) ? Long.parseLong(opts.get(name)) : defaultValue;
    }
}

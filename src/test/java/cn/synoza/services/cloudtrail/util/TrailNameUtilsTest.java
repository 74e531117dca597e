/*
 * Checks TrailNameUtils.validateTrailName. Names of 3 to 128 letters, digits, periods, dashes and
 * underscores pass. Each broken rule throws an IllegalArgumentException whose message contains
 * that rule's phrase.
 */
package cn.synoza.services.cloudtrail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TrailNameUtilsTest {
    @Test
    public void goodNamesPass() {
        for (String name : new String[]{"abc", "Trail04", "my.trail-1_x", repeat('a', 128)}) {
            TrailNameUtils.validateTrailName(name);
        }
    }

    @Test
    public void badNamesAreRefusedWithTheirRule() {
        // Each case pairs a name with a phrase expected in its message. 129 a's is one past the
        // 128 that passes, and "ab" is one short of 3.
        String[][] cases = {{null, "cannot be null"}, {" abc", "space characters"}, {"ab#c", "illegal characters"},
                {"ab", "between 3"}, {repeat('a', 129), "between 3"}, {"abc-", "end with"}, {"a..b", "two adjacent periods"},
                {"a-.b", "dashes next to periods"}, {"a:b", "colons"}, {"a;b", "semicolons"}, {"a\\b", "'\\'"}, {"a b", "white space"}, {"a/b", "'/'"}};
        for (String[] c : cases) {
            try {
                TrailNameUtils.validateTrailName(c[0]);
                fail(c[0]);
            } catch (IllegalArgumentException e) {
                // The AssertionError from fail is not an IllegalArgumentException, so a name that
                // passes is reported with its value.
                assertEquals(c[0], true, e.getMessage().contains(c[1]));
            }
        }
    }

    /**
     * Makes n NUL characters and replaces each with c; for example, repeat('a', 3) gives aaa.
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }
}

/*
 * Checks the base library rules that the metadata layer and the commands depend on. GetOpt is
 * tested on long bracketed options, single-letter options, flags, defaults and malformed command
 * lines. UploadMeta and LifecycleProgress are each written to bytes and read back into a fresh
 * object. HexUtils is checked on encoding and decoding.
 */
package common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.metadata.LifecycleProgress;
import cn.synoza.oos.metadata.UploadMeta;

/** The rules of the base library that the metadata layer and the commands rest on. */
public class BaseLibraryTest {

    @Test
    public void getOptReadsLongShortAndFlagOptionsAndRefusesOthers() {
        // A bracketed name followed by ':' takes a value; [metaOnly] has no colon, so it is a flag
        // and consumes no argument.
        GetOpt opt = new GetOpt("[bucket]:[threadNum]:[metaOnly][delete]:", new String[] { "-bucket", "b1", "-metaOnly", "-threadNum", "8" });
        assertEquals("b1", opt.getOpt("bucket"));
        assertEquals(8, opt.getInt("threadNum", 100));
        assertTrue(opt.hasOpt("metaOnly"));
        assertFalse(opt.hasOpt("delete"));
        // delete is absent, so getOpt and getLong return the caller's default instead of failing.
        assertEquals("x", opt.getOpt("delete", "x"));
        assertEquals(3L, opt.getLong("delete", 3L));
        // Single-letter names follow the same rule: a following ':' takes a value, so c, with no
        // colon, is a flag.
        GetOpt shortOpts = new GetOpt("v:m:i:s:c", new String[] { "-v", "3", "-c" });
        assertEquals("3", shortOpts.getOpt("v"));
        assertNull(shortOpts.getOpt("m"));
        assertTrue(shortOpts.hasOpt("c"));
        // An unknown option, a value option with no value, and a word with no leading dash must
        // each throw IllegalArgumentException.
        for (String[] bad : new String[][] { { "-other", "1" }, { "-bucket" }, { "bucket" } }) {
            try {
                new GetOpt("[bucket]:", bad);
                fail(String.join(" ", bad));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void storedFormsReadBack() throws Exception {
        UploadMeta part = new UploadMeta("local", "upload1", 2);
        part.replicaMode = new ReplicaMode(6, 3, 7);
        UploadMeta read = new UploadMeta();
        byte[] value = part.write();
        // Reads back through the offset-and-length form across the whole written array; the
        // replica mode must survive as "6_3_7".
        read.readFields(value, 0, value.length);
        assertEquals("6_3_7", read.replicaMode.toString());

        LifecycleProgress progress = new LifecycleProgress("bucket1");
        progress.stats = "{\"deleted\":3}";
        // The object is made with an empty name, so the stats that follow can only have come from
        // the written bytes.
        LifecycleProgress readProgress = new LifecycleProgress("");
        readProgress.readFields(progress.write());
        assertEquals(3, new JSONObject(readProgress.stats).getInt("deleted"));

        byte[] bytes = { 0, 15, -1, 16 };
        // -1 encodes as ff, and the output is lowercase.
        assertEquals("000fff10", HexUtils.toHexString(bytes));
        // Decoding accepts uppercase hex, and encoding the result again gives back the same
        // lowercase string.
        assertEquals(HexUtils.toHexString(bytes), HexUtils.toHexString(HexUtils.toByteArray("000FFF10")));
    }
}

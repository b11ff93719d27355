/*
 * Builds NodeCondition trees from their JSON form and checks them against FileStat values made by
 * file(). Leaf keys pair a target with a test letter, "and" and "or" nodes combine children, a
 * leading '!' negates either kind, and rst becomes the file's dat on a match. Input that does not
 * parse makes create return null, which check would dereference, so parse failures are tested with
 * assertNull instead.
 */
package com.braratec.apps.lib.fss.action;

import com.braratec.apps.lib.syscompat.model.FileStat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NodeConditionTest {

    /** A leaf key is target and test letter, with an optional leading '!'; anything else is null. */
    @Test
    public void leafKeysParseAndNegate() {
        assertTrue(check("{\"nd\":{\"arg\":\".txt\",\"rst\":\"t\"}}", file("a.txt", 5)));
        // '!' flips the same leaf: a.txt now fails and a.bin passes.
        assertFalse(check("{\"!nd\":{\"arg\":\".txt\"}}", file("a.txt", 5)));
        assertTrue(check("{\"!nd\":{\"arg\":\".txt\"}}", file("a.bin", 5)));
        // A size of 9 passes sl with an arg of 10 and fails its negation.
        assertTrue(check("{\"sl\":{\"arg\":\"10\"}}", file("a", 9)));
        assertFalse(check("{\"!sl\":{\"arg\":\"10\"}}", file("a", 9)));
        assertTrue(check("{\"dm\":{\"arg\":\"384\"}}", file("a", 0)));
        // None of these is a valid target and test pair, so each yields null; the key serves as
        // the failure message.
        for (String key : new String[] {"xnd", "n", "!ndx", "qd", "sa", "nq"}) {
            assertNull(key, NodeCondition.create("{\"" + key + "\":{\"arg\":\"1\"}}"));
        }
        // Two keys in one object give null rather than either one of them.
        assertNull(NodeCondition.create("{\"nd\":{\"arg\":\"a\"},\"ns\":{\"arg\":\"a\"}}"));
        assertNull(NodeCondition.create("not json"));
        // A size, time or id leaf needs a number.
        assertNull(NodeCondition.create("{\"sg\":{\"arg\":\"big\"}}"));

        // A folder passes only the includes tests, which mark it resolved with the result.
        FileStat dir = file("tmp", 4096);
        dir.isDir = true;
        dir.mOPath = "data/";
        // The folder's relative path is "data/" plus "tmp", so zy with "data/tmp/" matches, while
        // ns fails because the file is a folder.
        assertFalse(check("{\"ns\":{\"arg\":\"tmp\"}}", dir));
        assertTrue(check("{\"zy\":{\"arg\":\"data/tmp/\",\"rst\":\"junk\"}}", dir));
        assertTrue(dir.res);
        assertEquals("junk", dir.dat);
    }

    @Test
    public void andOrAndTheirNegationsCombineChildren() {
        String both = "{\"and\":{\"arg\":[{\"ns\":{\"arg\":\"tmp\"}},{\"sg\":{\"arg\":\"10\"}}],"
                + "\"rst\":\"big tmp\"}}";
        FileStat bigTmp = file("tmp1", 20);
        // Both children pass for tmp1 of size 20, and the and-node's rst becomes its dat.
        assertTrue(check(both, bigTmp));
        assertEquals("big tmp", bigTmp.dat);
        assertFalse(check(both, file("tmp1", 5)));
        // substring(7) drops the seven characters of {"and": so the same body is reused under
        // !and; size 5 fails the and, so the !and passes.
        assertTrue(check("{\"!and\":" + both.substring(7), file("tmp1", 5)));
        String either = "{\"or\":{\"arg\":[{\"ns\":{\"arg\":\"tmp\"}},{\"qq\":{\"arg\":\"x\"}},"
                + "{\"sg\":{\"arg\":\"10\"}}],\"rst\":\"r\"}}";
        // The qq child does not parse and is dropped, leaving an or of ns and sg; x of size 20
        // passes through sg.
        assertTrue(check(either, file("x", 20)));
        assertFalse(check(either, file("x", 5)));
        // substring(6) drops {"or": in the same way.
        assertTrue(check("{\"!or\":" + either.substring(6), file("x", 5)));
        // Children that do not parse are dropped; with none left the node stays null negated too.
        assertNull(NodeCondition.create("{\"!or\":{\"arg\":[{\"qq\":{\"arg\":\"x\"}}]}}"));
        // toString writes back exactly the JSON the node was built from.
        assertEquals(both, NodeCondition.create(both).toString());
    }

    private static boolean check(String json, FileStat stat) {
        return NodeCondition.create(json).check(stat);
    }

    private static FileStat file(String name, long size) {
        // 0100644 is the POSIX st_mode of a regular file with rw-r--r--; an empty mOPath makes the
        // name the whole relative path.
        FileStat stat = new FileStat();
        stat.mName = name;
        stat.mOPath = "";
        stat.mPath = "/x/" + name;
        stat.st_size = size;
        stat.st_mode = 0100644;
        return stat;
    }
}

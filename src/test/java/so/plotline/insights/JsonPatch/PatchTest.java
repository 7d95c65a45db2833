/*
 * Tests the JSON Patch support: Patch.parse2 turns a patch array into a Patch, or gives null when
 * it is malformed, and apply runs the add, remove, replace and move operations in order on a Gson
 * tree without changing the input. The cases cover array indexes, the "-" end marker, the ~0 and
 * ~1 escapes, the empty root path, and how toString writes a patch back out.
 */
package so.plotline.insights.JsonPatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;

public class PatchTest {
    private static String apply(String patch, String document) {
        return Patch.parse2(patch).apply(JsonParser.parseString(document)).toString();
    }

    @Test
    public void aParsedPatchAppliesItsOperationsInOrderToACopy() {
        JsonElement original = JsonParser.parseString("{\"a\":{\"b\":1},\"l\":[1,2]}");
        Patch patch = Patch.parse2("[{\"op\":\"add\",\"path\":\"/a/c\",\"value\":2},"
                + "{\"op\":\"remove\",\"path\":\"/a/b\"},{\"op\":\"move\",\"from\":\"/l/0\",\"path\":\"/a/d\"}]");

        // The move runs last, after b is removed: it takes 1 out of l and adds it as d.
        assertEquals("{\"a\":{\"c\":2,\"d\":1},\"l\":[2]}", patch.apply(original).toString());
        assertEquals("{\"a\":{\"b\":1},\"l\":[1,2]}", original.toString());
    }

    @Test
    public void eachOperationWorksOnObjectsAndArrays() {
        assertEquals("{\"l\":[1,9,2,7]}", apply("[{\"op\":\"add\",\"path\":\"/l/1\",\"value\":9},"
                + "{\"op\":\"add\",\"path\":\"/l/-\",\"value\":7}]", "{\"l\":[1,2]}"));
        // Removing a path that does not exist is passed over, and the other removal still takes
        // effect.
        assertEquals("{\"l\":[2]}", apply("[{\"op\":\"remove\",\"path\":\"/l/0\"},"
                + "{\"op\":\"remove\",\"path\":\"/missing\"}]", "{\"l\":[1,2]}"));
        // ~1 in a path stands for /, and replacing index 5 of a one-item array appends, which
        // gives [5,6].
        assertEquals("{\"a/b\":0,\"l\":[5,6]}", apply("[{\"op\":\"replace\",\"path\":\"/a~1b\",\"value\":0},"
                + "{\"op\":\"replace\",\"path\":\"/l/0\",\"value\":5},{\"op\":\"replace\",\"path\":\"/l/5\",\"value\":6}]",
                "{\"a/b\":1,\"l\":[1]}"));
        // The source is taken out first, so index 2 is read on [y,z] and x lands at the end.
        assertEquals("[\"y\",\"z\",\"x\"]", apply("[{\"op\":\"move\",\"from\":\"/0\",\"path\":\"/2\"}]", "[\"x\",\"y\",\"z\"]"));
        assertEquals("{\"l\":[],\"k\":[4]}", apply("[{\"op\":\"move\",\"from\":\"/l/0\",\"path\":\"/k/-\"}]",
                "{\"l\":[4],\"k\":[]}"));
        // An empty path names the whole document, which is replaced outright.
        assertEquals("[1]", apply("[{\"op\":\"replace\",\"path\":\"\",\"value\":[1]}]", "{\"a\":1}"));
    }

    @Test
    public void aBadPatchParsesToNullAndAGoodOneRoundTripsThroughToString() {
        assertNull(Patch.parse2("{\"op\":\"add\"}"));
        assertNull(Patch.parse2("[{\"op\":\"remove\"}]"));
        assertNull(Patch.parse2("[{\"op\":\"remove\",\"path\":\"no-slash\"}]"));
        // A test operation parses but is not kept, so the patch has no operations.
        assertEquals(0, Patch.parse2("[{\"op\":\"test\",\"path\":\"/a\"}]").size());

        Patch patch = Patch.parse2("[{\"op\":\"add\",\"path\":\"/a~0b/0\",\"value\":{\"x\":[1]}},"
                + "{\"op\":\"move\",\"from\":\"/c\",\"path\":\"/d\"}]");
        String text = patch.toString();
        assertEquals(text, Patch.parse2(text).toString());
        // Each operation is written with its value or from member first, then op and path, and ~0
        // stays escaped.
        assertEquals("[{\"value\":{\"x\":[1]},\"op\":\"add\",\"path\":\"/a~0b/0\"},"
                + "{\"from\":\"/c\",\"op\":\"move\",\"path\":\"/d\"}]", text);
    }
}

/*
 * Reads a JSON Patch-style array of operations into a list of operation objects and applies them
 * in order to a copy of a Gson tree. parse2 builds Add, Remove, Replace or Move operations from
 * each entry's "op" and "path", plus "value" or "from" where needed. apply deep-copies the input
 * and wraps it in one PatchContext that every operation mutates in turn, then returns whatever
 * document the context holds. toString serialises the list with Gson, using PathTypeAdapter for
 * pointer fields.
 */
package so.plotline.insights.JsonPatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.LinkedList;

import so.plotline.insights.JsonPatch.gson.PathTypeAdapter;
import so.plotline.insights.JsonPatch.operation.AddOperation;
import so.plotline.insights.JsonPatch.operation.MoveOperation;
import so.plotline.insights.JsonPatch.operation.PatchContext;
import so.plotline.insights.JsonPatch.operation.PatchOperation;
import so.plotline.insights.JsonPatch.operation.RemoveOperation;
import so.plotline.insights.JsonPatch.operation.ReplaceOperation;

/**
 * Being a LinkedList, a Patch keeps operations in insertion order, and apply runs them in that
 * order.
 */
public class Patch extends LinkedList<PatchOperation> {
    public static Patch parse2(String patchString) {
        try{
            Patch ops = new Patch();

            // A top-level value that is not an array makes getAsJsonArray throw, which ends in a
            // null result.
            JsonArray arr = new JsonParser().parse(patchString).getAsJsonArray();
            for (JsonElement op : arr) {
                String opName = op.getAsJsonObject().getAsJsonPrimitive("op").getAsString();
                JsonPointer path = new JsonPointer(op.getAsJsonObject().getAsJsonPrimitive("path").getAsString());
                // Op names other than these four cases add no operation, so those entries are
                // dropped silently.
                switch (opName) {
                    case "add": {
                        // An entry without "value" gets null from get, and that null is stored in
                        // the operation.
                        JsonElement value = op.getAsJsonObject().get("value");
                        ops.add(new AddOperation(path, value));
                        break;
                    }
                    case "remove": {
                        ops.add(new RemoveOperation(path));
                        break;
                    }
                    case "replace": {
                        JsonElement value = op.getAsJsonObject().get("value");
                        ops.add(new ReplaceOperation(path, value));
                        break;
                    }
                    case "move": {
                        JsonPointer from = new JsonPointer(op.getAsJsonObject().getAsJsonPrimitive("from").getAsString());
                        ops.add(new MoveOperation(from, path));
                        break;
                    }
                }
            }
            return ops;
        }catch(Exception e) {
            // Any failure, such as a missing "op" or "from", discards the whole patch: callers get
            // null, never a partial list.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(JsonPointer.class, new PathTypeAdapter()).create();
        return gson.toJson(this);
    }


    public JsonElement apply(JsonElement original) {

        // Serialising and reparsing builds a fresh tree, so in-place edits never reach the
        // caller's element.
        JsonElement originalCopy = new JsonParser().parse(original.toString());

        PatchContext context = new PatchContext(originalCopy);
        for(PatchOperation op: this) {
            op.apply(context);
        }
        // Read from the context rather than originalCopy, because a replace can swap in a whole
        // new document.
        return context.getDocument();
    }
}

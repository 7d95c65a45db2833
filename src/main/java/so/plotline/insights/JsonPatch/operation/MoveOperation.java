package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import so.plotline.insights.JsonPatch.JsonPointer;

/**
 * Moves the value at from to path. It reads the value, removes it from the source, then inserts it
 * at the destination with add semantics.
 */
public class MoveOperation extends PatchOperation {
    public final JsonPointer from;

    public MoveOperation(JsonPointer from, JsonPointer path) {
        this.path = path;
        this.from = from;
    }

    @Override
    public void apply(PatchContext context) {
        JsonElement original = context.getDocument();

        // first, get the value at the source
        JsonElement fromValue = this.from.evaluate(original);

        // next, remove value from source obj
        JsonElement parentOfFrom = this.from.getParent().evaluate(original);
        // Both parents are resolved before the removal. An array index in path still applies to
        // the array as it is after removal. Example: moving /a/0 to /a/2 on [x,y,z] removes to
        // [y,z], then inserts to give [y,z,x].
        JsonElement parentOfPath = this.path.getParent().evaluate(original);
        if (parentOfFrom.isJsonObject()) {
            JsonObject parentOfFromObject = parentOfFrom.getAsJsonObject();
            parentOfFromObject.remove(this.from.getLastToken());

        } else if (parentOfFrom.isJsonArray()) {
            JsonArray parentOfFromArray = parentOfFrom.getAsJsonArray();
            int index;
            // Non standard "-" refers to the end of the array
            if (this.from.getLastToken().equals("-")) {
                index = parentOfFromArray.size() - 1;
            }
            else {
                index = Integer.valueOf(this.from.getLastToken());
            }
            parentOfFromArray.remove(index);
        }

        // now add value to target
        if(parentOfPath.isJsonObject()) {
            JsonObject parentOfPathObject = parentOfPath.getAsJsonObject();
            parentOfPathObject.add(path.getLastToken(), fromValue);

        } else if (parentOfPath.isJsonArray()) {
            JsonArray parentOfPathArray = parentOfPath.getAsJsonArray();
            int index;
            // Non standard support for appending to arrays using -
            if (path.getLastToken().equals("-")) {
                index = parentOfPathArray.size();
            }
            else {
                index = Integer.valueOf(path.getLastToken());
            }

            // Same drain, insert and re-add as in add, since JsonArray has no positional insert.
            List<JsonElement> tmp = new ArrayList<>();

            // move the items out of the original array
            for(Iterator<JsonElement> i = parentOfPathArray.iterator(); i.hasNext(); ) {
                JsonElement item = i.next();
                i.remove();
                tmp.add(item);
            }

            // insert the moved value at the index
            tmp.add(index, fromValue);

            // re-add the copied items to the original list
            for (JsonElement item : tmp) {
                parentOfPathArray.add(item);
            }
        }
    }

    @Override
    public String getOperationName() {
        return "move";
    }
}

/*
 * Sets the value at the pointer's position, creating the member or element if it is absent. When
 * the parent is neither an object nor an array, the whole document is swapped for the value
 * instead.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import so.plotline.insights.JsonPatch.JsonPointer;

public class ReplaceOperation extends PatchOperation {
    @SerializedName("value")
    public JsonElement value;

    public ReplaceOperation(JsonPointer path, JsonElement value) {
        this.path = path;
        this.value = value;
    }

    @Override
    public void apply(PatchContext context) {
        JsonElement original = context.getDocument();

        JsonElement parentOfPath = path.getParent().evaluate(original);
        if(parentOfPath.isJsonObject()) {
            JsonObject parentOfPathObject = parentOfPath.getAsJsonObject();
            // Same effect as add on objects: an existing key is overwritten and a missing one is
            // created.
            parentOfPathObject.add(path.getLastToken(), value);

        } else if (parentOfPath.isJsonArray()) {

            JsonArray parentOfPathArray = parentOfPath.getAsJsonArray();
            int index;
            // Non standard support for appending to arrays using -
            if (path.getLastToken().equals("-")) {
                // Using the size makes the check below fall through to an append.
                index = parentOfPathArray.size();
            } else {
                index = Integer.valueOf(path.getLastToken());
            }

            // replace in place, or append when the index is past the end
            if (index < parentOfPathArray.size()) {
                parentOfPathArray.set(index, value);
            }
            else {
                // Any index at or past the end appends instead of failing; e.g. [a,b] with token
                // "5" becomes [a,b,value].
                parentOfPathArray.add(value);
            }
        }
        else {
            // The context now holds the value itself, and Patch.apply returns it as the result.
            context.setDocument(value);
        }

    }
    @Override
    public String getOperationName() {
        return "replace";
    }
}

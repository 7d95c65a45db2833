/*
 * Deletes the member or element the pointer names from its parent, which is found by evaluating
 * the parent pointer against the current document.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import so.plotline.insights.JsonPatch.JsonPointer;

public class RemoveOperation extends PatchOperation {

    public RemoveOperation(JsonPointer path) {
        this.path = path;
    }

    @Override
    public void apply(PatchContext context) {
        JsonElement original = context.getDocument();
        JsonElement parentOfPath = path.getParent().evaluate(original);

        if(parentOfPath.isJsonObject()) {
            JsonObject parentOfPathObject = parentOfPath.getAsJsonObject();
            // A key that is absent leaves the object unchanged.
            parentOfPathObject.remove(path.getLastToken());
        } else if (parentOfPath.isJsonArray()) {
            JsonArray parentOfPathArray = parentOfPath.getAsJsonArray();
            int index;
            if (path.getLastToken().equals("-")) { // Non standard "-" refers to the end of the array
                // On an empty array this gives -1, and the remove below then throws.
                index = parentOfPathArray.size() - 1;
            }
            else {
                // Later elements shift down one place, so [a,b,c] with token "1" becomes [a,c].
                index = Integer.valueOf(path.getLastToken());
            }
            parentOfPathArray.remove(index);
        }

    }
    @Override
    public String getOperationName() {
        return "remove";
    }

}

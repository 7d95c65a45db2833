/*
 * Inserts a value at the pointer's position. The parent is found by evaluating the parent pointer
 * against the current document. If the parent is an object, the value goes under the last token as
 * a key; if it is an array, it goes in at a numeric index, or at the end for "-". A parent of any
 * other kind leaves the document unchanged.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import so.plotline.insights.JsonPatch.JsonPointer;

public class AddOperation extends PatchOperation {

    @SerializedName("value")
    public JsonElement value;

    public AddOperation(JsonPointer path, JsonElement value) {
        this.value = value;
        this.path = path;
    }

    @Override
    public void apply(PatchContext context) {
        JsonElement original = context.getDocument();

        JsonElement parentOfPath = path.getParent().evaluate(original);
        if(parentOfPath.isJsonObject()) {
            JsonObject parentOfPathObject = parentOfPath.getAsJsonObject();
            // JsonObject.add replaces any member with the same key, so adding to an existing key
            // overwrites it.
            parentOfPathObject.add(path.getLastToken(), value);

        } else if (parentOfPath.isJsonArray()) {
            JsonArray parentOfPathArray = parentOfPath.getAsJsonArray();
            int index;
            // Non standard support for appending to arrays using -
            if (path.getLastToken().equals("-")) {
                // Inserting at the size appends after the last element.
                index = parentOfPathArray.size();
            }
            else {
                // A non-numeric token throws NumberFormatException, and an index above the size
                // makes the list insert below throw IndexOutOfBoundsException.
                index = Integer.valueOf(path.getLastToken());
            }

            // The array is drained into a list, the value is inserted there, and all items are
            // re-added; e.g. [a,b,c] with token "1" becomes [a,x,b,c].
            List<JsonElement> tmp = new ArrayList<>();

            // move the items out of the original array
            for(Iterator<JsonElement> i = parentOfPathArray.iterator(); i.hasNext(); ) {
                JsonElement item = i.next();
                i.remove();
                tmp.add(item);
            }

            // insert the new value at the index
            tmp.add(index, value);

            // re-add the copied items to the original list
            for (JsonElement item : tmp) {
                parentOfPathArray.add(item);
            }
        }
    }

    @Override
    public String getOperationName() {
        return "add";
    }

}

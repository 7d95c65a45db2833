package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;

/** The document that a patch's operations work on, one after the other. */
public class PatchContext {
    private JsonElement document;

    public PatchContext(JsonElement document) {
        this.document = document;
    }

    public JsonElement getDocument() {
        return document;
    }

    public void setDocument(JsonElement document) {
        this.document = document;
    }
}

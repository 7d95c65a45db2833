package so.plotline.insights.JsonPatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A pointer into a JSON document: "" is the whole document, "/a/0" the first item of member a.
 * In a token, "~1" stands for "/" and "~0" for "~".
 */
public class JsonPointer {
    // null for the parent of the whole document, which is no container
    private final List<String> tokens;

    /** Throws IllegalArgumentException unless the pointer is empty or starts with "/". */
    public JsonPointer(String pointer) {
        if (!pointer.isEmpty() && !pointer.startsWith("/")) {
            throw new IllegalArgumentException("Not a JSON pointer: " + pointer);
        }
        tokens = new ArrayList<>();
        if (!pointer.isEmpty()) {
            for (String token : pointer.substring(1).split("/", -1)) {
                tokens.add(token.replace("~1", "/").replace("~0", "~"));
            }
        }
    }

    private JsonPointer(List<String> tokens) {
        this.tokens = tokens;
    }

    public JsonPointer getParent() {
        return new JsonPointer(tokens == null || tokens.isEmpty() ? null : tokens.subList(0, tokens.size() - 1));
    }

    public String getLastToken() {
        return tokens == null || tokens.isEmpty() ? "" : tokens.get(tokens.size() - 1);
    }

    /**
     * The value the pointer names in document; JsonNull for the parent of the whole document.
     * "-" names an array's last item. A missing member, a bad index or a step into a primitive throws.
     */
    public JsonElement evaluate(JsonElement document) {
        if (tokens == null) {
            return JsonNull.INSTANCE;
        }
        JsonElement current = document;
        for (String token : tokens) {
            JsonElement next = null;
            if (current.isJsonObject()) {
                next = current.getAsJsonObject().get(token);
            } else if (current.isJsonArray()) {
                JsonArray array = current.getAsJsonArray();
                next = array.get(token.equals("-") ? array.size() - 1 : Integer.parseInt(token));
            }
            if (next == null) {
                throw new IllegalArgumentException("No value at " + this);
            }
            current = next;
        }
        return current;
    }

    @Override
    public String toString() {
        StringBuilder pointer = new StringBuilder();
        if (tokens != null) {
            for (String token : tokens) {
                pointer.append('/').append(token.replace("~", "~0").replace("/", "~1"));
            }
        }
        return pointer.toString();
    }
}

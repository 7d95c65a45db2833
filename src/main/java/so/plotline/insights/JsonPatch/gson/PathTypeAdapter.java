/*
 * Lets Gson carry JSON pointers as plain strings. Writing uses toString, which escapes "~" and "/"
 * again, so a pointer read back holds the same tokens.
 */
package so.plotline.insights.JsonPatch.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import so.plotline.insights.JsonPatch.JsonPointer;

/** Writes a JsonPointer as its pointer string, and reads it back. */
public class PathTypeAdapter extends TypeAdapter<JsonPointer> {
    @Override
    public void write(JsonWriter out, JsonPointer value) throws IOException {
        out.value(value.toString());
    }

    @Override
    public JsonPointer read(JsonReader in) throws IOException {
        return new JsonPointer(in.nextString());
    }
}

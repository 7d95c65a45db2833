package so.plotline.insights.JsonPatch.operation;

import com.google.gson.annotations.SerializedName;

import so.plotline.insights.JsonPatch.JsonPointer;

/** One operation of a patch; written by Patch.toString with its "op" name and "path". */
public abstract class PatchOperation {
    @SerializedName("op")
    public final String op = getOperationName();

    @SerializedName("path")
    public JsonPointer path;

    public abstract void apply(PatchContext context);

    public abstract String getOperationName();
}

/*
 * Loads one JSON configuration blob and serves lookups from it. init first tries the file in a
 * download directory, then the copy in the app's assets. It Base64-decodes the text, passes it
 * through an XOR step and parses it into the static _baseConfigJSON. Each getter reads that shared
 * object and returns a fallback (an empty string, false, null or a fixed literal) when nothing is
 * loaded or a key is missing. Because the parsed object is static, a later successful init
 * replaces it for every caller, including the static CleverTap getters.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigController {
    private static String TAG = "__ConfigController";
    /**
     * The instance carries no state of its own; only the static _baseConfigJSON holds data, which
     * is why the static getters work without it.
     */
    private static ConfigController globalInstance;
    private static JSONObject _baseConfigJSON;
    public static String CONSTANTS_FILE = "baseConfig.json";

    // singleton initializer
    public static ConfigController getSharedController() {
        if( globalInstance == null ) {
            Log.d(TAG, "Initializing new JSON object from " + CONSTANTS_FILE );
            globalInstance = new ConfigController();
        }
        return globalInstance;
    }

    public void init(String downloadPath, Context context) {
        initFromJsonFile(downloadPath, CONSTANTS_FILE, context);
    }

    /**
     * Replaces every occurrence of each key with its value, one key at a time in the map's
     * iteration order, which HashMap does not fix. The search restarts at index 0 after each
     * replacement, e.g. {"{n}"→"5"} turns "a{n}b{n}" into "a5b5". Text produced by one replacement
     * can be matched by a key handled later.
     */
    public static String replaceTokens(String input, HashMap<String, String> tokenReplacementMap) {
        StringBuilder result = new StringBuilder(input);
        for (Map.Entry<String, String> entry: tokenReplacementMap.entrySet()) {
            int start = result.indexOf(entry.getKey());
            while (start != -1) {
                result.replace(start, start + entry.getKey().length(), entry.getValue());
                start = result.indexOf(entry.getKey());
            }
        }

        return result.toString();
    }

    /**
     * XORs each character with the key character at the same position modulo the key length, e.g.
     * with a 3-character key, input index 4 pairs with key index 1. Applying it twice with the
     * same key restores the input.
     */
    private static String xorWithKey(String input, String key) {
        StringBuilder output = new StringBuilder();
        output.append(input);
        int keyLength = key.length();
        // This check comes before the loop, so j % keyLength never divides by zero.
        if (keyLength == 0) return input;
        int textLength = input.length();
        int j = 0;

        for (int i = 0; i < textLength; ++i) {
            output.setCharAt(i, (char) (input.charAt(i) ^ key.charAt(j)));
            ++j;
            j = j % keyLength;
        }

        return output.toString();
    }

    /**
     * Opens downloadedPath/filename as a file, or the bare filename when downloadedPath is empty,
     * and falls back to filename in the assets. If neither opens, or the JSON fails to parse,
     * _baseConfigJSON keeps its previous value.
     */
    private void initFromJsonFile(String downloadedPath, String filename, Context context) {
        String fileContent = "";
        InputStream stream = null;
        try {
            String fullpath = filename;
            if( downloadedPath.length() > 0 ) {
                fullpath = downloadedPath + "/" + filename;
            }
            stream = new FileInputStream(fullpath);
        } catch (Exception e) {
            Log.d(TAG, "Failed to open file " + filename + " in the downloaded folder");
        }

        if (stream == null) {
            // if not successful in reading downloaded file, try to read from resource
            try {
                String sourcePath = "" + filename;

                stream = context.getAssets().open(sourcePath); // finally we create our filestream

            } catch (Exception e) {
                // Failed to open ,skip further operation
                Log.d(TAG, "Failed to open file " + filename + " in the resources folder");
                return; // nothing to do further , quit this operation
            }
        }

        // The \A (start of input) delimiter makes the Scanner return the whole stream as one
        // token, and try-with-resources closes the stream with it; an empty file leaves
        // fileContent empty.
        try (Scanner s = new Scanner(stream).useDelimiter("\\A")) {
            if (s.hasNext()) {
                fileContent = s.next();
            }
            Log.d(TAG, "config = " + fileContent);
        } catch (Exception e) {
            Log.d(TAG, "No JSON file " + filename + " found");
            return; // looks like you failed to read the file content , quit trying
        }

        try {
            // we try to decrypt the content
            String decryptcontent = new String(Base64.decode(fileContent, Base64.DEFAULT));
            decryptcontent = xorWithKey(decryptcontent, ""); // put your key between the quotes

            _baseConfigJSON = new JSONObject(decryptcontent);
            Log.d(TAG, "Initialized JSON constants from file " + filename);
        } catch (JSONException e) {
            Log.d(TAG, "Failed to parse JSON file " + filename + " reason - " + e.getMessage());
        }
    }

    /**
     * Reads NOTIFICATION → the ID as a decimal string, e.g. notifID 3 reads the "3" entry; it
     * returns null if the config is unloaded or either key is missing.
     */
    JSONObject getNotifInfo(int notifID) {
        if (_baseConfigJSON == null) {
            return null;
        }
        try {
            JSONObject notifInfos = _baseConfigJSON.getJSONObject("NOTIFICATION");
            return notifInfos.getJSONObject(Integer.toString(notifID));
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * The live ID is read first and then overwritten when isTest is set. If only account_id_test
     * is missing, the exception leaves the live ID in rv, and that is returned.
     */
    public static String getCleverTapAccountID(boolean isTest) {
        if (_baseConfigJSON == null)
            return "";
        String rv = "";
        try {
            JSONObject cleverTapSettings = _baseConfigJSON.getJSONObject("cleverTap");
            rv = cleverTapSettings.getString("account_id_live");

            if(isTest){
                rv = cleverTapSettings.getString("account_id_test");
            }

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return rv;
    }

    /**
     * Same pattern as the account ID, including falling back to the live token when only
     * token_test is missing.
     */
    public static String getCleverTapToken(boolean isTest) {
        if (_baseConfigJSON == null)
            return "";
        String rv = "";
        try {
            JSONObject cleverTapSettings = _baseConfigJSON.getJSONObject("cleverTap");
            rv = cleverTapSettings.getString("token_live");

            if(isTest){
                rv = cleverTapSettings.getString("token_test");
            }

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return rv;
    }

    /**
     * There is no test variant; a missing cleverTap object or region key yields an empty string.
     */
    public static String getCleverTapRegion() {
        if (_baseConfigJSON == null)
            return "";
        String rv = "";
        try {
            JSONObject cleverTapSettings = _baseConfigJSON.getJSONObject("cleverTap");
            rv = cleverTapSettings.getString("region");

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return rv;
    }

    public String getPublishUrl(){
        if (_baseConfigJSON == null)
            return "";

        String rv = "";
        try {
            rv = _baseConfigJSON.getString("publish_url");
        }
        catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return rv;
    }

    public String getHelpshiftApiKey(){
        if (_baseConfigJSON == null)
            return "";

        String rv = "";
        try {
            rv = _baseConfigJSON.getString("helpshift_api_key");
        }
        catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return rv;
    }

    public String getHelpshiftAppId(){
        // The same fixed literal is returned both when no config is loaded and when the key is
        // absent, unlike the empty-string fallback of the getters above.
        if (_baseConfigJSON == null)
            return "HELPSHIFT_APP_ID_PLACEHOLDER";

        String rv = "";
        try {
            rv = _baseConfigJSON.getString("helpshift_app_id_android");
        }
        catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            rv = "HELPSHIFT_APP_ID_PLACEHOLDER";
        }
        return rv;
    }

    public String getHelpshiftDomain(){
        // As with the app ID, one fixed fallback covers both an unloaded config and a missing key.
        if (_baseConfigJSON == null)
            return "helpdesk.example";

        String rv = "";
        try {
            rv = _baseConfigJSON.getString("helpshift_domain");
        }
        catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            rv = "helpdesk.example";
        }
        return rv;
    }

    /**
     * getBoolean accepts a JSON boolean or the strings "true"/"false" in any case; any other
     * value, or a missing key, leaves the result false.
     */
    public Boolean isCmpIntegrationBypassed() {
        if (_baseConfigJSON == null) return false;

        Boolean bypass = false;
        try {
            bypass = _baseConfigJSON.getBoolean("cmp_integration_bypass");
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return bypass;
    }
}

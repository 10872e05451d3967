/*
 * Wraps the parsed JSON object and reads nested values by colon-separated paths.
 */
package net.cytatra.clarosip;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provisioning service's JSON answer.
 */
public class ResponseClaroSIP {

    private final JSONObject json;

    public ResponseClaroSIP(String body) throws JSONException {
        // Parsing happens once, here, so a malformed body never yields an instance.
        this.json = new JSONObject(body);
    }

    /**
     * Walks the answer by a colon-separated path: "proxies:proxy0:username" reads
     * {"proxies":{"proxy0":{"username":...}}}. A JSON null reads as the text "null"; a missing
     * path gives null.
     */
    public String getValueByProperty(String path) {
        Object value = json;
        for (String key : path.split(":")) {
            // A path that runs through a non-object, such as a string or an array, returns null
            // just as a missing key does.
            if (!(value instanceof JSONObject) || !((JSONObject) value).has(key)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        // Numbers and booleans come back as their text; for example, 5060 reads as "5060".
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

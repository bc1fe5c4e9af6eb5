package tech.i4m.project.helpers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    private static boolean logging = false;

    /**
     * Puts the pair into the given object and returns that same object, so a request body can be
     * built in one expression. A rejected pair is left out.
     */
    public static JSONObject addJson(JSONObject jsonObject, String key, Object value) {

        try {

            jsonObject.put(key, value);

        } catch (JSONException ex) {

            if (logging) Log.d("console", "error at addJson", ex);
        }

        return jsonObject;
    }
}

package app.util;

import com.google.gson.JsonObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Adds codeKey with the int code and statusKey with the status text.
     */
    public static void addProperties(int code, JsonObject target, String codeKey, String statusKey, String status) {
        target.addProperty(codeKey, code);
        target.addProperty(statusKey, status);
    }
}

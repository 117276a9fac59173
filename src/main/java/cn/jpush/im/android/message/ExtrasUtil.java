package cn.jpush.im.android.message;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.Set;

/** JSON through gson: message bodies, extras, and the id sets the group table keeps. */
public final class ExtrasUtil {
    private static final Gson GSON = new Gson();

    private ExtrasUtil() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        return GSON.fromJson(json, type.getType());
    }

    public static <T> T fromJson(JsonElement json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /** Like fromJson, but null where the text is not such JSON. */
    public static <T> T fromJsonNullable(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String serialize(Object value) {
        return GSON.toJson(value);
    }

    public static JsonElement toJsonTree(Object value) {
        return GSON.toJsonTree(value);
    }

    /** The ids as the JSON array the group table keeps. */
    public static String toIdString(Set<Long> ids) {
        return GSON.toJson(ids);
    }
}

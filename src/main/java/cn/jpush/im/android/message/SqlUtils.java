package cn.jpush.im.android.message;

import android.text.TextUtils;

import cn.jpush.im.android.tasks.JsonModels;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;

/** SQL clauses, and the parsing of the texts that group events carry. */
public final class SqlUtils {
    /** The description key of a group event that names the group's new owner. */
    static final String OWNER_KEY = "owner";

    private SqlUtils() {
    }

    /** "a=? AND b=?" for the columns. */
    public static String buildWhereClause(String[] columns) {
        StringBuilder clause = new StringBuilder();
        for (String column : columns) {
            if (clause.length() > 0) {
                clause.append(" AND ");
            }
            clause.append(column).append("=?");
        }
        return clause.toString();
    }

    /** "column IN (1,2)" for the ids; "" when there are none. */
    public static String buildInClause(String column, Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        return column + " IN (" + TextUtils.join(",", ids) + ")";
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    /** The id that a number text holds; 0 when it holds none. */
    public static long toLongId(String text) {
        try {
            return text == null ? 0L : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The new owner that a group event's JSON description names; 0 when it names none. */
    public static long parseOwnerId(String description) {
        JsonObject json = ExtrasUtil.fromJsonNullable(description, JsonObject.class);
        JsonElement owner = json == null ? null : json.get(OWNER_KEY);
        return owner != null && owner.isJsonPrimitive() ? owner.getAsLong() : 0L;
    }

    /** The change that a group-info event's JSON description tells of; null when it tells of none. */
    public static JsonModels.UpdateEntity parseUpdateEntity(String description) {
        return ExtrasUtil.fromJsonNullable(description, JsonModels.UpdateEntity.class);
    }
}

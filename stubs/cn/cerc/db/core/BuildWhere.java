// Part of the framework's replacement (stubs/): a where clause of equal conditions, its values
// quoted.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

public class BuildWhere {
    private final List<String> items = new ArrayList<>();

    public static String quote(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value ? "1" : "0";
        if (value instanceof Number)
            return value.toString();
        if (value instanceof Enum)
            return String.valueOf(((Enum<?>) value).ordinal());
        return "'" + Utils.safeString(value == null ? "" : value.toString()) + "'";
    }

    public BuildWhere eq(String field, Object value) {
        items.add(field + "=" + quote(value));
        return this;
    }

    public BuildWhere add(String condition) {
        items.add(condition);
        return this;
    }

    public String text() {
        return items.isEmpty() ? "" : "where " + String.join(" and ", items);
    }
}

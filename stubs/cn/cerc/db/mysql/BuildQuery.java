// Stand-in for the framework's BuildQuery, written from this module's calls: a select command
// with conditions that are joined into one where clause when it is opened.
package cn.cerc.db.mysql;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import java.util.ArrayList;
import java.util.List;

public class BuildQuery {
    private final IHandle handle;
    private final List<String> where = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private String orderText;
    private int maximum = -1;
    private MysqlQuery dataSet;

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    static String quote(Object value) {
        return cn.cerc.db.core.BuildWhere.quote(value);
    }

    /** An empty text adds no condition; a * in the text matches anything there. */
    public BuildQuery byField(String field, String value) {
        if (Utils.isEmpty(value))
            return this;
        if (value.contains("*"))
            where.add(String.format("%s like %s", field, quote(value.replace("*", "%"))));
        else
            where.add(String.format("%s=%s", field, quote(value)));
        return this;
    }

    public BuildQuery byField(String field, int value) {
        where.add(String.format("%s=%d", field, value));
        return this;
    }

    public BuildQuery byField(String field, double value) {
        where.add(String.format("%s=%s", field, value));
        return this;
    }

    public BuildQuery byField(String field, boolean value) {
        where.add(String.format("%s=%s", field, value ? 1 : 0));
        return this;
    }

    public BuildQuery byField(String field, Datetime value) {
        where.add(String.format("%s=%s", field, quote(value.toString())));
        return this;
    }

    public BuildQuery byParam(String condition) {
        if (!Utils.isEmpty(condition))
            where.add("(" + condition + ")");
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        Object end = to;
        if (to instanceof cn.cerc.db.core.FastDate)
            end = ((Datetime) to).toDayEnd();
        where.add(String.format("%s between %s and %s", field, quote(from), quote(end)));
        return this;
    }

    public BuildQuery byBetween(String field, int from, int to) {
        where.add(String.format("%s between %d and %d", field, from, to));
        return this;
    }

    public BuildQuery byBetween(String field, double from, double to) {
        where.add(String.format("%s between %s and %s", field, from, to));
        return this;
    }

    /** Any of the fields contains the text. */
    public BuildQuery byLink(String[] fields, String value) {
        if (Utils.isEmpty(value))
            return this;
        List<String> items = new ArrayList<>();
        for (String field : fields)
            items.add(String.format("%s like %s", field, quote("%" + value.replace("*", "") + "%")));
        where.add("(" + String.join(" or ", items) + ")");
        return this;
    }

    public BuildQuery byRange(String field, String... values) {
        if (values.length == 0) {
            where.add("1=0");
            return this;
        }
        List<String> items = new ArrayList<>();
        for (String value : values)
            items.add(quote(value));
        where.add(String.format("%s in (%s)", field, String.join(",", items)));
        return this;
    }

    public BuildQuery add(String sql) {
        text.append(sql).append(' ');
        return this;
    }

    public BuildQuery add(String format, Object... args) {
        return add(args.length == 0 ? format : String.format(format, args));
    }

    public BuildQuery setOrderText(String orderText) {
        this.orderText = orderText;
        return this;
    }

    public BuildQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public String getCommandText() {
        StringBuilder sb = new StringBuilder(text);
        if (!where.isEmpty())
            sb.append("where ").append(String.join(" and ", where)).append(' ');
        if (orderText != null)
            sb.append(orderText);
        return sb.toString().trim();
    }

    private MysqlQuery build() {
        dataSet = new MysqlQuery(handle);
        dataSet.add(getCommandText());
        if (maximum > 0)
            dataSet.setMaximum(maximum);
        return dataSet;
    }

    public MysqlQuery open() {
        return build().open();
    }

    public MysqlQuery openReadonly() {
        return build().openReadonly();
    }

    public MysqlQuery dataSet() {
        return dataSet;
    }

    public void clear() {
        where.clear();
        text.setLength(0);
        orderText = null;
        dataSet = null;
    }

    public BuildQuery setOrder(String orderText) {
        return setOrderText(orderText);
    }

    public BuildQuery byRange(String field, int[] values) {
        String[] items = new String[values.length];
        for (int i = 0; i < values.length; i++)
            items[i] = String.valueOf(values[i]);
        if (items.length == 0) {
            where.add("1=0");
            return this;
        }
        where.add(String.format("%s in (%s)", field, String.join(",", items)));
        return this;
    }

    /**
     * The field holds a value (true: neither null nor empty) or does not (false). The caller
     * (TAppODToTB.searchProPassRate) reads the work-plan numbers of the rows it finds this way.
     */
    public BuildQuery byNull(String field, boolean hasValue) {
        where.add(hasValue ? String.format("%s<>''", field) : String.format("(%s is null or %s='')", field, field));
        return this;
    }

    /** A group by clause, written after the conditions and before the ordering text. */
    public BuildQuery setGroup(String groupText) {
        this.orderText = orderText == null ? groupText : groupText + " " + orderText;
        return this;
    }
}

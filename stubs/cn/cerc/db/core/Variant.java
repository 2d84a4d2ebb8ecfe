// Stand-in for the framework's Variant, written from this module's calls: a value that a called
// method fills in for its caller (setData or setValue, read by getData or getValue).
package cn.cerc.db.core;

public class Variant {
    private Object data;

    public Variant() {
    }

    public Variant(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public Variant setData(Object data) {
        this.data = data;
        return this;
    }

    public Object getValue() {
        return data;
    }

    public Variant setValue(Object value) {
        this.data = value;
        return this;
    }

    public int getInt() {
        if (data == null)
            return 0;
        if (data instanceof Number)
            return ((Number) data).intValue();
        return Utils.strToIntDef(data.toString(), 0);
    }

    public String getString() {
        return data == null ? "" : data.toString();
    }
}

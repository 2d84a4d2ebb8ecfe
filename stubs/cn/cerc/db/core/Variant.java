// Stand-in for the framework's Variant, written from this module's calls: a value passed out of a
// method by its caller's holder.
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

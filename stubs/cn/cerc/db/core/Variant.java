// Stand-in for the framework's Variant, written from this module's calls: a value that a called
// method fills in for its caller.
package cn.cerc.db.core;

public class Variant {
    private Object value;

    public Variant() {
    }

    public Variant(Object value) {
        this.value = value;
    }

    public Variant setValue(Object value) {
        this.value = value;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public int getInt() {
        return DataRow.of("v", value).getInt("v");
    }

    public String getString() {
        return value == null ? "" : value.toString();
    }
}

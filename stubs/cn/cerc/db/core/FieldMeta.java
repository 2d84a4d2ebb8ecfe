// Stand-in for the framework's FieldMeta, written from this module's calls: one field of a record.
package cn.cerc.db.core;

public class FieldMeta {
    private final String code;
    private String name;

    public FieldMeta(String code) {
        this.code = code;
        this.name = code;
    }

    public String code() {
        return code;
    }

    public String name() {
        return name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }
}

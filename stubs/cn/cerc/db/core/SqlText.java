// Stand-in for the framework's SqlText, written from this module's calls: the text of one SQL
// command, built line by line.
package cn.cerc.db.core;

public class SqlText {
    private final StringBuilder text = new StringBuilder();

    public SqlText add(String sql) {
        if (text.length() > 0)
            text.append(' ');
        text.append(sql);
        return this;
    }

    public SqlText add(String format, Object... args) {
        return add(args.length == 0 ? format : String.format(format, args));
    }

    public String text() {
        return text.toString();
    }

    public void clear() {
        text.setLength(0);
    }

    @Override
    public String toString() {
        return text();
    }
}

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

    private int maximum = -1;

    /** The most records the command loads (0 loads none, as to append to an empty set); -1 for all. */
    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public int getMaximum() {
        return maximum;
    }
}

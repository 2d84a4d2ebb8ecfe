// Stand-in for the framework's HtmlWriter, written from this module's calls: collects the text of
// a page.
package cn.cerc.mis.core;

public class HtmlWriter {
    private final StringBuilder text = new StringBuilder();

    public HtmlWriter print(String value) {
        text.append(value);
        return this;
    }

    public HtmlWriter print(String format, Object... args) {
        text.append(String.format(format, args));
        return this;
    }

    public HtmlWriter println(String value) {
        text.append(value).append('\n');
        return this;
    }

    public HtmlWriter println(String format, Object... args) {
        text.append(String.format(format, args)).append('\n');
        return this;
    }

    /** The text with the HTML special characters escaped. */
    public static String escape(Object value) {
        if (value == null)
            return "";
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        return text.toString();
    }
}

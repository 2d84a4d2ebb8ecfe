// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: makes the
// items of a phone chunk: a caption and the value of a field of the current record.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    /** One item: caption and field value, a link when url is set, a check box when checkName is. */
    public static class Item {
        private final String title;
        private final String field;
        private String checkName;
        private Supplier<String> url;

        public Item(String title, String field) {
            this.title = title;
            this.field = field;
        }

        public Item url(Supplier<String> url) {
            this.url = url;
            return this;
        }

        public Item row() {
            return this;
        }

        public void output(HtmlWriter html, DataSet dataSet) {
            String value = field == null ? String.valueOf(dataSet.recNo()) : dataSet.getString(field);
            if (checkName != null)
                html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/>", checkName, HtmlWriter.escape(value));
            if (!title.isEmpty())
                html.print("<span>%s</span> ", HtmlWriter.escape(title));
            if (url != null)
                html.print("<a href=\"%s\">%s</a> ", HtmlWriter.escape(url.get()), HtmlWriter.escape(value));
            else if (checkName == null)
                html.print("%s ", HtmlWriter.escape(value));
        }
    }

    public Item getIt() {
        return new Item("", null);
    }

    public Item getCheckboxIt(String checkName, String field) {
        Item item = new Item("", field);
        item.checkName = checkName;
        return item;
    }

    public Item getRowString2(String title, String field) {
        return new Item(title, field);
    }

    public Item getRowNumber(String title, String field) {
        return new Item(title, field);
    }

    public Item getNumber(String title, String field) {
        return new Item(title, field);
    }
}

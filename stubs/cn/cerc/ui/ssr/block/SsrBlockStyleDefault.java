// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: makes the
// items of a card of the phone layout (VuiChunk), each a caption and a value of the current record.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    /** One item of a card: a caption and the text it shows for the current record. */
    public static class Item {
        private final String title;
        private final Function<DataSet, String> text;
        private boolean showTitle = true;
        private List<String> captions;

        public Item(String title, Function<DataSet, String> text) {
            this.title = title;
            this.text = text;
        }

        public Item hideTitle() {
            return hideTitle(true);
        }

        public Item hideTitle(boolean hide) {
            this.showTitle = !hide;
            return this;
        }

        /** The item takes a whole row of the card. */
        public Item row() {
            return this;
        }

        /** A number shown as the caption of that index. */
        public Item toList(String... captions) {
            this.captions = Arrays.asList(captions);
            return this;
        }

        /** Writes the item for the current record of the chunk's data set. */
        public void output(HtmlWriter html, DataSet dataSet) {
            String value = text.apply(dataSet);
            if (captions != null) {
                int index = (int) Math.round(Double.parseDouble(value.isEmpty() ? "0" : value));
                value = index >= 0 && index < captions.size() ? captions.get(index) : value;
            }
            html.print("<span>%s%s</span> ", showTitle ? HtmlWriter.escape(title) + ": " : "", value);
        }
    }

    private Item field(String title, String field) {
        return new Item(title, ds -> HtmlWriter.escape(ds.getString(field)));
    }

    public Item getIt() {
        return new Item("序", ds -> String.valueOf(ds.recNo()));
    }

    public Item getRowString2(String title, String field) {
        return field(title, field);
    }

    public Item getString2(String title, String field) {
        return field(title, field);
    }

    public Item getNumber(String title, String field) {
        return field(title, field);
    }

    public Item getRowNumber(String title, String field) {
        return field(title, field);
    }

    public Item getCheckboxIt(String name, String valueField) {
        return new Item("", ds -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/> %s", name,
                HtmlWriter.escape(ds.getString(valueField)), ds.recNo())).hideTitle();
    }

    public Item getCheckboxIt(String name, Supplier<String> value) {
        return new Item("", ds -> String.format("<input type=\"checkbox\" name=\"%s\" value=\"%s\"/> %s", name,
                HtmlWriter.escape(value.get()), ds.recNo())).hideTitle();
    }

    public Item getOpera(Supplier<String> url) {
        return new Item("", ds -> String.format("<a href=\"%s\">内容</a>", HtmlWriter.escape(url.get()))).hideTitle();
    }
}

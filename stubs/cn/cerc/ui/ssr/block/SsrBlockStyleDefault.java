// Stand-in for the framework's SsrBlockStyleDefault, written from this module's calls: the blocks
// of a phone list (VuiChunk), each a caption and a field of the record.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.function.Supplier;

public class SsrBlockStyleDefault extends VuiChunk.Style {

    public SsrBlock getString2(String title, String field) {
        return new SsrBlock(title, "text", field);
    }

    public SsrBlock getNumber(String title, String field) {
        return new SsrBlock(title, "text", field);
    }

    /** The link to a record's detail page. */
    public SsrBlock getOpera(Supplier<String> url) {
        return new SsrBlock("", "text").url("", url);
    }

    public SsrBlock getRowNumber(String title, String field) {
        return new SsrBlock(title, "text", field);
    }
}

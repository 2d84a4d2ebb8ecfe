// Stand-in for the framework's BlockNumberField, written from this module's calls: a number item of a
// card (VuiChunk) with its caption.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;

import java.util.function.Function;
import java.util.function.Supplier;

public class BlockNumberField extends VuiChunkItem {

    public BlockNumberField(String title, Function<DataRow, String> text) {
        super(title, text);
    }

    @Override
    public BlockNumberField url(Supplier<String> url) {
        super.url(url);
        return this;
    }
}

// Stand-in for the framework's PhoneLine, written from this module's calls: the layout of a grid on
// a phone, which this program does not serve.
package cn.cerc.ui.grid;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.lines.AbstractGridLine;

public class PhoneLine extends AbstractGridLine {

    public PhoneLine() {
        super(null);
    }

    @Override
    public PhoneLine addItem(UIComponent... items) {
        return this;
    }

    public PhoneLine setTable(boolean table) {
        return this;
    }
}

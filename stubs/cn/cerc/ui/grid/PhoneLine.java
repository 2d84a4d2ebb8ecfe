// Stand-in for the framework's PhoneLine, written from this module's calls: the layout of a grid on
// a phone, which this program does not serve.
package cn.cerc.ui.grid;

import cn.cerc.ui.core.UIComponent;

public class PhoneLine {

    public PhoneLine addItem(UIComponent... items) {
        return this;
    }

    public PhoneLine setTable(boolean table) {
        return this;
    }
}

// Stand-in for the framework's ViewDisplay, written from this module's calls: whether a search
// field is shown.
package cn.cerc.ui.core;

public enum ViewDisplay {
    默认隐藏, 选择显示, 强制显示
}

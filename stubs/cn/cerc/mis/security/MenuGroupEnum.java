// Stand-in for the framework's MenuGroupEnum, written from this module's calls: the menu group of a
// screen.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    日常操作, 管理报表, 选购菜单, 定制菜单, 其它工具
}

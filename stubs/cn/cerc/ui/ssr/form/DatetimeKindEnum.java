// Stand-in for the framework's DatetimeKindEnum, written from this module's calls: the kinds of a
// date input.
package cn.cerc.ui.ssr.form;

public enum DatetimeKindEnum {
    Datetime, Date, YearMonth
}

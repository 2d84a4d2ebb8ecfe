// Stand-in for the framework's ImportStringColumn, written from this module's calls: a text column
// of an Excel import template.
package cn.cerc.mis.excel.input;

public class ImportStringColumn extends ImportColumn {
}

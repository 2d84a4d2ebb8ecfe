// Stand-in for the framework's ISupplierBlock, written from this module's calls: a block of a
// search form or card, which writes its inputs for the form's record.
package cn.cerc.ui.ssr.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

import java.util.List;

public interface ISupplierBlock {

    /** The fields the block posts. */
    List<String> fields();

    void output(HtmlWriter html, DataRow row);
}

/*
 * ImportExcelPage calls these hooks in a fixed order: importBefore once, importExecute for each
 * row of each file, then importAfter once per file with that file's rows.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.page.ResultMessage;

import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportResult;

/**
 * 可由 Excel 导入的表单：导入前、逐笔导入、导入后
 */
public interface IimportExcel {

    void importBefore(IHandle handle) throws Exception;

    ImportResult importExecute(IHandle handle, DataRow current);

    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFile, ResultMessage resultMessage)
            throws Exception;
}

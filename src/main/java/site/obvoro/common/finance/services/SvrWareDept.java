/*
 * Service that returns one asset record by AssetNo_ for the handle's company, joined to dept to
 * add the department name as DeptName_.
 */
package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 部门资产（WareDept）：资产编号、所属部门、类别、名称规格、入库与领用日期、折旧月份
 */
@Component
public class SvrWareDept implements IService {

    public DataSet getWareDept(IHandle handle, DataRow headIn) throws DataValidateException {
        String assetNo = headIn.getString("AssetNo_");
        // stopRun rejects an empty asset number before any query runs.
        DataValidateException.stopRun("资产单号不允许为空！", "".equals(assetNo));
        // The left join keeps the asset row even when DeptCode_ matches no department; DeptName_
        // is then null.
        DataSet dataOut = ParamQuery.open(handle, "select w.*,d.Name_ as DeptName_ from WareDept w left join dept d "
                + "on d.CorpNo_=w.CorpNo_ and d.Code_=w.DeptCode_ where w.CorpNo_=? and w.AssetNo_=?", handle.getCorpNo(), assetNo);
        // When no asset matches, the call ends with an error that names the number.
        DataValidateException.stopRun(String.format("资产编号 %s 不存在！", assetNo), dataOut.eof());
        // The first matched row is also copied into the head, so callers can read the asset fields
        // from either the head or the rows.
        dataOut.head().copyValues(dataOut.current());
        return dataOut.setState(1);
    }
}

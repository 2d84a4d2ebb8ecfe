package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 用户参数（options 表中 UserCode_ 为该用户的记录）
 */
@Component
public class SvrUserOption implements IService {

    /** 用户 UserCode_ 的参数 Code_ 的值 Value_（未设置时无记录） */
    public DataSet getOptionValue(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ParamQuery.open(handle,
                "select Code_,Value_ from options where CorpNo_=? and UserCode_=? and Code_=?", handle.getCorpNo(),
                headIn.getString("UserCode_"), headIn.getString("Code_")));
        return dataOut.setOk();
    }
}

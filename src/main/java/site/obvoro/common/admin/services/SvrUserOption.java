/*
 * Two services over the options table, each returning the matching Code_/Value_ rows for the
 * handle's corp. They differ in how the user is chosen and in how success is marked on the result.
 */
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 用户参数服务（options 表中 UserCode_ 非空者）
 */
@Component
public class SvrUserOption implements IService {

    /** 指定用户（UserCode_）的参数 Code_，返回其值 Value_（未设置时无记录） */
    public DataSet DownloadOptions(IHandle handle, DataRow headIn) {
        // UserCode_ is taken from the request as given, with no fallback to the calling user.
        return ParamQuery.open(handle, "select Code_,Value_ from options where CorpNo_=? and UserCode_=? and Code_=?",
                handle.getCorpNo(), headIn.getString("UserCode_"), headIn.getString("Code_")).setState(1);
    }

    /**
     * 取用户参数 Code_ 的设定值（栏位 Value_）；用户为 UserCode_，未给时为当前用户；未设定时无记录
     */
    @DataValidate(value = "Code_", name = "参数代码")
    public DataSet getOptionValue(IHandle handle, DataRow headIn) {
        // A missing or empty UserCode_ falls back to the calling user, so clients may omit it.
        String userCode = headIn.hasValue("UserCode_") ? headIn.getString("UserCode_") : handle.getUserCode();
        return ParamQuery.open(handle, "select Code_,Value_ from options where CorpNo_=? and UserCode_=? and Code_=?",
                handle.getCorpNo(), userCode, headIn.getString("Code_")).setOk();
    }
}

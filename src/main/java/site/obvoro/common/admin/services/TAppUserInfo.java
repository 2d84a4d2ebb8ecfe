package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 用户资料服务
 */
@Component
@Scope("prototype")
public class TAppUserInfo extends CustomService {

    /**
     * 查询用户：按用户代码（Code_），带出其对应员工（PersonCode_）及员工姓名（HrName_）
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        dataOut().appendDataSet(ParamQuery.open(this,
                "select u.Code_,u.Name_,u.PersonCode_,p.Name_ as HrName_ from userinfo u "
                        + "left join phr p on p.CorpNo_=u.CorpNo_ and p.Code_=u.PersonCode_ "
                        + "where u.CorpNo_=? and u.Code_=?",
                getCorpNo(), headIn.getString("Code_")));
        return true;
    }
}

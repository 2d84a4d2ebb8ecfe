/*
 * Finds or creates the company's customer with a given short name and returns its code and short
 * name. An existing customer is reused. Otherwise a new MK code is chosen, the customer is
 * inserted, and then it is re-read so both paths fill dataOut from the same columns.
 */
package site.obvoro.common.crm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 客户资料服务
 */
@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    /**
     * 生产订单的默认客户：简称为 CusName_（如“生产客户”）的客户，没有时建立之（代码 MK + 流水号），返回 CusCode_、CusName_
     */
    public boolean CusMKDefault() throws WorkingException {
        String cusName = dataIn().head().getString("CusName_");
        if ("".equals(cusName))
            throw new WorkingException("客户名称不允许为空！");
        // When several customers share the short name, ordering by Code_ makes the lowest code
        // win.
        DataSet ds = ParamQuery.open(this, "select Code_,ShortName_ from cusinfo where CorpNo_=? and ShortName_=? order by Code_",
                getCorpNo(), cusName);
        if (ds.eof()) {
            DataSet count = ParamQuery.open(this, "select count(*) as Num_ from cusinfo where CorpNo_=? and Code_ like 'MK%'",
                    getCorpNo());
            // The next code starts from the count of MK codes: 3 existing codes give MK00004. If
            // that code is already taken, as after a gap in the numbering, the loop tries MK00005
            // and onward until a free code is found.
            int num = count.getInt("Num_") + 1;
            String code = String.format("MK%05d", num);
            while (!ParamQuery.open(this, "select Code_ from cusinfo where CorpNo_=? and Code_=?", getCorpNo(), code).eof())
                code = String.format("MK%05d", ++num);
            ParamQuery.exec(this, "insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesCode_,Disable_) values (?,?,?,?,?,0)",
                    getCorpNo(), code, cusName, cusName, getUserCode());
            ds = ParamQuery.open(this, "select Code_,ShortName_ from cusinfo where CorpNo_=? and Code_=?", getCorpNo(), code);
        }
        dataOut().head().setValue("CusCode_", ds.getString("Code_"));
        dataOut().head().setValue("CusName_", ds.getString("ShortName_"));
        return true;
    }
}

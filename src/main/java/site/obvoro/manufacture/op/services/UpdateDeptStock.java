package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 部门（车间）在制库存更新：按帐套、部门、料号累加入库数与库存（DeptStock）
 */
@Component
@Scope("prototype")
public class UpdateDeptStock extends CustomService {
    private Datetime TBDate;        //更新日期
    private String deptCode;        //部门
    private String partCode;        //料号
    private double inNum = 0;       //入库数

    public void exec() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "DeptStock");
        ds.addWhere().eq("CorpNo_", this.getCorpNo())
                .eq("DeptCode_", deptCode)
                .eq("PartCode_", partCode)
                .build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("DeptCode_", deptCode);
            ds.setValue("PartCode_", partCode);
            ds.setValue("Init_", 0);
            ds.setValue("InNum_", inNum);
            ds.setValue("OutNum_", 0);
            ds.setValue("SrcapNum_", 0);
            ds.setValue("Stock_", inNum);
        } else {
            ds.edit();
            ds.setValue("InNum_", ds.getDouble("InNum_") + inNum);
            ds.setValue("Stock_", ds.getDouble("Stock_") + inNum);
        }
        ds.setValue("LastDate_", TBDate);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    public void setTBDate(Datetime tbDate) {
        this.TBDate = tbDate;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public void setInNum(double inNum) {
        this.inNum = inNum;
    }
}

package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 部门（车间）在制库存更新：按帐套、部门、料号累加入库数、出库数、报废数与库存（DeptStock），记下最近异动日期
 */
@Component
@Scope("prototype")
public class UpdateDeptStock extends CustomService {
    private Datetime tbDate;        //单据日期
    private String ym;              //年月 yyyyMM
    private String deptCode;        //部门
    private String partCode;        //物料代码
    private double inNum = 0;       //入库数
    private double outNum = 0;      //出库数
    private double srcapNum = 0;    //报废数量

    /**
     * 将本次异动累加到部门、商品的在制库存，无记录时新增
     */
    public void exec() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "DeptStock");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("DeptCode_", deptCode).eq("PartCode_", partCode).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("DeptCode_", deptCode);
            ds.setValue("PartCode_", partCode);
            ds.setValue("Init_", 0);
            ds.setValue("YM_", ym);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else {
            ds.edit();
        }
        ds.setValue("InNum_", ds.getDouble("InNum_") + inNum);
        ds.setValue("OutNum_", ds.getDouble("OutNum_") + outNum);
        ds.setValue("SrcapNum_", ds.getDouble("SrcapNum_") + srcapNum);
        ds.setValue("Stock_", ds.getDouble("Stock_") + inNum - outNum - srcapNum);
        if (tbDate != null)
            ds.setValue("LastDate_", tbDate);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    public void setTBDate(Datetime tbDate) {
        this.tbDate = tbDate;
        this.ym = tbDate.getYearMonth();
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

    public void setOutNum(double outNum) {
        this.outNum = outNum;
    }

    public void setSrcapNum(double srcapNum) {
        this.srcapNum = srcapNum;
    }
}

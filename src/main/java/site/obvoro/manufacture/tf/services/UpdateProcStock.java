/*
 * Keeps one stock row per company, month, department, process and part in t_proc_stock. Callers
 * set the date, the codes and the quantities, then call update. update either creates the month's
 * row, seeded with the previous month's closing stock, or adds the quantities to the existing row.
 * Only setTBDate sets the previous month (proiYM), which getInit uses to find that carry-over row.
 */
package site.obvoro.manufacture.tf.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 工序库存更新
 */
@Component
@Scope("prototype")
public class UpdateProcStock extends CustomService {
    private Datetime TBDate;        //更新日期
    private String ym;              //年月 yyyyMM
    /**
     * Set only by setTBDate, never by setYm; getInit uses it as the month whose Stock_ becomes
     * this month's InitStock_.
     */
    private String proiYM;          //上月 yyyyMM
    private String detpCode;      //部门
    private String partCode;        //物料代码
    private String procCode;        //工序代码
    private double inNum = 0;       //入库数
    private double outNum = 0;      //出库数
    /**
     * Scrap is added to SrcapNum_ but never enters the Stock_ calculation.
     */
    private double srcapNum = 0;    //报废数量

    public void update() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_proc_stock");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("YM_", ym)
                .eq("DeptCode_", detpCode)
                .eq("ProcCode_", procCode)
                .eq("PartCode_", partCode)
                .build();
        ds.open();
        // No row yet for this month and key, so a new one is built. Example: a previous-month
        // stock of 100, inNum 20 and outNum 5 give InitStock_ 100 and Stock_ 115.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("YM_", ym);
            ds.setValue("DeptCode_", detpCode);
            ds.setValue("ProcCode_", procCode);
            ds.setValue("PartCode_", partCode);
            double initStock = getInit();//获取截止上月末数据
            ds.setValue("InitStock_", initStock);
            ds.setValue("InNum_", inNum);
            ds.setValue("OutNum_", outNum);
            ds.setValue("SrcapNum_", srcapNum);
            ds.setValue("Stock_", initStock + inNum - outNum);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else {
            ds.edit();
            // An existing row accumulates, so calling update twice with the same quantities counts
            // them twice.
            ds.setValue("InNum_", ds.getDouble("InNum_") + inNum);
            ds.setValue("OutNum_", ds.getDouble("OutNum_") + outNum);
            ds.setValue("SrcapNum_", ds.getDouble("SrcapNum_") + srcapNum);
            ds.setValue("Stock_", ds.getDouble("Stock_") + inNum - outNum);
        }
        // Both branches stamp the update user and time before post writes the inserted or edited
        // row.
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    private double getInit() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Stock_ from %s", "t_proc_stock");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("YM_", proiYM)
                .eq("DeptCode_", detpCode)
                .eq("ProcCode_", procCode)
                .eq("PartCode_", partCode)
                .build();
        ds.openReadonly();
        // With no row for the previous month, the opening stock is 0.
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }

    public Datetime getTBDate() {
        return TBDate;
    }

    public String getYm() {
        return ym;
    }

    public String getPartCode() {
        return partCode;
    }

    public String getProcCode() {
        return procCode;
    }

    public double getInNum() {
        return inNum;
    }

    public double getOutNum() {
        return outNum;
    }

    public double getSrcapNum() {
        return srcapNum;
    }

    public void setTBDate(Datetime tbDate) {
        this.TBDate = tbDate;
        this.ym = tbDate.format("yyyyMM");
        // ym is the date's year and month as yyyyMM, and proiYM is the year and month one month
        // earlier.
        this.proiYM = tbDate.inc(Datetime.DateType.Month, -1).getYearMonth();
    }

    /**
     * Changes only ym, so proiYM keeps whatever setTBDate last gave it.
     */
    public void setYm(String ym) {
        this.ym = ym;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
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

    public String getDetpCode() {
        return detpCode;
    }

    public void setDetpCode(String detpCode) {
        this.detpCode = detpCode;
    }

}

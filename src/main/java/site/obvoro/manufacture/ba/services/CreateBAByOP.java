/*
 * Creates one material requisition from a set of production report rows. Callers call init with a
 * handle, set dsOP and the other options, then call createBA; afterwards getBaNo returns the new
 * number. For each report row it reads the item lines of that product's final BOM, filters them by
 * class1 and procCode, computes the quantity needed and inserts a detail row. The header is
 * inserted last, carrying the sum of the quantities, and only when at least one detail row was
 * written.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;

/**
 * 由生产日报（报工单）生成领料单：各报工明细的转出数按其商品已生效 BOM 的用料（可限定用料大类与制程）
 * 展开为领料明细，写入 TranC2H/TranC2B（单别 BA，管理编号为报工单号）
 */
public class CreateBAByOP {
    private IHandle handle;
    private String opNo;
    private String deptCode;
    /**
     * An empty class1 or procCode means that filter is not applied.
     */
    private String class1 = "";
    private String procCode = "";
    private DataSet dsOP;
    /**
     * Written to the Final_ column of both header and details; it also sets the header Status_ to
     * 1 when true and 0 otherwise.
     */
    private boolean toFinal;
    private FastDate tbDate = new FastDate();
    /**
     * Stays empty until a header has been inserted.
     */
    private String baNo = "";

    public void init(IHandle handle) {
        this.handle = handle;
    }

    public void createBA() {
        String corpNo = handle.getCorpNo();
        // The number is allocated before any detail is known, so it is taken even when no line
        // qualifies and nothing is written.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.BA);
        int it = 0;
        double total = 0;
        for (DataRow op : dsOP) {
            // Reads only BOMs marked Final_=1 for the reported product, taking their item lines in
            // It_ order and joining PartInfo for name, spec, unit and class.
            DataSet materials = ParamQuery.open(handle, "select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,"
                    + "l1.ProcCode_,l1.CWCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Class1_ from BOMB bb"
                    + " inner join BOML1 l1 on l1.CorpNo_=bb.CorpNo_ and l1.TBNo_=bb.TBNo_"
                    + " inner join PartInfo pi on pi.CorpNo_=l1.CorpNo_ and pi.Code_=l1.PartCode_"
                    + " where bb.CorpNo_=? and bb.PartCode_=? and bb.Final_=1 order by l1.It_",
                    corpNo, op.getString("PartCode_"));
            for (DataRow material : materials) {
                if (!"".equals(class1) && !class1.equals(material.getString("Class1_")))
                    continue;
                // A material with no process code passes the process filter, so it is issued
                // whatever process is selected.
                if (!"".equals(procCode) && !"".equals(material.getString("ProcCode_"))
                        && !procCode.equals(material.getString("ProcCode_")))
                    continue;
                // A zero base quantity is treated as 1 so the division cannot fail. Example:
                // OutNum_ 10, AssNum_ 2, BaseNum_ 0 and LoseRate_ 0.05 give 10 × 2 / 1 × 1.05 =
                // 21.
                double baseNum = material.getDouble("BaseNum_") == 0 ? 1 : material.getDouble("BaseNum_");
                double num = op.getDouble("OutNum_") * material.getDouble("AssNum_") / baseNum
                        * (1 + material.getDouble("LoseRate_"));
                // Zero quantities are skipped without using up a line number, so It_ values stay
                // consecutive from 1.
                if (num == 0)
                    continue;
                it++;
                total += num;
                // Rate1_ is fixed at 1, so Num1_ equals Num_; the report row's order, order line,
                // product and output quantity are kept on the detail.
                ParamQuery.exec(handle, "insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,CWCode_,Num_,"
                        + "Rate1_,Num1_,OrdNo_,OrdIt_,ProductCode_,MakeNum_,ProcCode_,Final_) values (?,?,?,?,?,?,?,?,?,1,?,?,?,?,?,?,?)",
                        corpNo, tbNo, it, material.getString("PartCode_"), material.getString("Desc_"),
                        material.getString("Spec_"), material.getString("Unit_"), material.getString("CWCode_"), num, num,
                        op.getString("OrdNo_"), op.getInt("OrdIt_"), op.getString("PartCode_"), op.getDouble("OutNum_"),
                        material.getString("ProcCode_"), toFinal);
            }
        }
        // With no detail line the header is not inserted and baNo keeps its previous value.
        if (it == 0)
            return;
        // ManageNo_ records the report number; the update and approval user and time are both set
        // to the current user and the current moment.
        ParamQuery.exec(handle, "insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,TNum_,ManageNo_,Status_,Final_,"
                + "UpdateUser_,UpdateDate_,AppUser_,AppDate_) values (?,'BA',?,?,?,?,?,?,?,?,?,?,?)",
                corpNo, tbNo, tbDate.getDate(), deptCode, total, opNo, toFinal ? 1 : 0, toFinal, handle.getUserCode(),
                new Datetime().toString(), handle.getUserCode(), new Datetime().toString());
        this.baNo = tbNo;
    }

    /** 此帐套的领料单取报工单的日期 */
    public void createBA_224023() {
        createBA();
    }

    public String getBaNo() {
        return baNo;
    }

    public void setOpNo(String opNo) {
        this.opNo = opNo;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public void setClass1(String class1) {
        this.class1 = class1;
    }

    /**
     * Each row must carry PartCode_, OutNum_, OrdNo_ and OrdIt_, which createBA reads.
     */
    public void setDsOP(DataSet dsOP) {
        this.dsOP = dsOP;
    }

    public void setToFinal(boolean toFinal) {
        this.toFinal = toFinal;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    /**
     * Defaults to the date when the object was created.
     */
    public void setTbDate(FastDate tbDate) {
        this.tbDate = tbDate;
    }
}

/*
 * Adds one stock movement to a department's work-in-process stock. Callers set the fields through
 * the setters, then call exec. exec finds the DeptStock row for the account set, month, department
 * and item. If the row exists it adds the quantities; if not, it inserts one that opens from last
 * month's closing stock. Prototype scope gives each injection its own instance, since the fields
 * hold one movement.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 部门（车间）在制库存更新（DeptStock）：按帐套、年月（单据日期所在月，未给日期时为本月）、部门、物料一笔记录，
 * 累加入库、出库、报废数，结存 = 期初 + 入库 - 出库；当月第一笔时以上月结存为期初；LastDate_ 为最近一笔的单据日期
 */
@Component
@Scope("prototype")
public class UpdateDeptStock extends CustomService {
    private Datetime TBDate;        //更新日期
    private String deptCode;        //部门
    private String partCode;        //物料代码
    /**
     * Quantities default to 0, so any that are not set add nothing.
     */
    private double inNum = 0;       //入库数
    private double outNum = 0;      //出库数
    private double srcapNum = 0;    //报废数量

    /**
     * 将本次异动累加到部门、商品当月的在制库存，无记录时新增
     */
    public void exec() {
        // A missing date becomes now and is kept in the field, so the month and LastDate_ both
        // come from it.
        if (TBDate == null)
            TBDate = new Datetime();
        // getYearMonth gives a form such as "202403", which is read as the integer 202403; the
        // prior month of January is the December before it.
        int ym = Integer.parseInt(TBDate.getYearMonth());
        int priorYM = Integer.parseInt(TBDate.inc(Datetime.DateType.Month, -1).getYearMonth());
        DataSet ds = ParamQuery.open(this, "select UID_ from DeptStock where CorpNo_=? and YM_=? and DeptCode_=? and PartCode_=?",
                getCorpNo(), ym, deptCode, partCode);
        // No row for this month yet, so one is inserted. Init_ is last month's Stock_, or 0 if
        // there is none, and Stock_ = Init_ + in - out. Example: 100 + 20 - 5 = 115, and scrap
        // does not change Stock_.
        if (ds.eof()) {
            DataSet prior = ParamQuery.open(this,
                    "select Stock_ from DeptStock where CorpNo_=? and YM_=? and DeptCode_=? and PartCode_=?", getCorpNo(),
                    priorYM, deptCode, partCode);
            double init = prior.eof() ? 0 : prior.getDouble("Stock_");
            ParamQuery.exec(this, "insert into DeptStock (CorpNo_,YM_,DeptCode_,PartCode_,Init_,InNum_,OutNum_,SrcapNum_,"
                    + "Stock_,LastDate_,UpdateUser_,UpdateDate_,AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    getCorpNo(), ym, deptCode, partCode, init, inNum, outNum, srcapNum, init + inNum - outNum,
                    TBDate.toFastDate().getDate(), getUserCode(), new Datetime().asBaseDate(), getUserCode(),
                    new Datetime().asBaseDate());
        } else {
            // The row already exists, so the movement is added to the stored totals; Stock_ rises
            // by in - out, and LastDate_ is replaced with this movement's date.
            ParamQuery.exec(this, "update DeptStock set InNum_=InNum_+?,OutNum_=OutNum_+?,SrcapNum_=SrcapNum_+?,"
                    + "Stock_=Stock_+?,LastDate_=?,UpdateUser_=?,UpdateDate_=? where UID_=?", inNum, outNum, srcapNum,
                    inNum - outNum, TBDate.toFastDate().getDate(), getUserCode(), new Datetime().asBaseDate(), ds.getInt("UID_"));
        }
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

    public void setOutNum(double outNum) {
        this.outNum = outNum;
    }

    public void setSrcapNum(double srcapNum) {
        this.srcapNum = srcapNum;
    }
}

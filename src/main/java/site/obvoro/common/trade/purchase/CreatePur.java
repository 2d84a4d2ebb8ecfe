/*
 * Appends purchase order rows to query buffers that the caller owns and has opened. appendPurH
 * posts one draft header. appendPurB looks up the part, numbers the new line after the highest It_
 * already in the buffer, and posts it with its box conversion and amount. Neither method saves;
 * the caller writes the buffers and handles any transaction.
 */
package site.obvoro.common.trade.purchase;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.pdm.bo.PartNotFindException;

/**
 * 建立采购订单（PurH 单头、PurB 单身）
 */
public class CreatePur {
    private final IHandle handle;

    public CreatePur(IHandle handle) {
        this.handle = handle;
    }

    /** 新增采购单头：草稿，今日单据，指定厂商、管理编号与入库仓别 */
    public void appendPurH(MysqlQuery cdsTranH, String tbNo, String supCode, String manageNo, String whCode) {
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", handle.getCorpNo());
        // The type is always DA, whatever number is passed in.
        cdsTranH.setValue("TB_", TBType.DA.name());
        cdsTranH.setValue("TBNo_", tbNo);
        // Dated today; this method does not let the caller choose the document date.
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("SupCode_", supCode);
        cdsTranH.setValue("ManageNo_", manageNo);
        cdsTranH.setValue("WHCode_", whCode);
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("AppUser_", handle.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.post();
    }

    /** 新增采购单身：商品资料带出品名规格与包装，金额 = 数量 × 单价（赠品为 0） */
    public void appendPurB(MysqlQuery cdsTranB, UpdateManager um, String tbNo, String partCode, double num, double up,
            boolean isFree, FastDate receiveDate, String remark, String cwCode, String ordNo, int ordIt, boolean final_)
            throws PartNotFindException {
        // The part lookup comes first, so an unknown part throws before the buffer is touched.
        DataSet part = ParamQuery.open(handle, "select Desc_,Spec_,Unit_,BoxUnit_,BoxNum_ from PartInfo where CorpNo_=? and Code_=?",
                handle.getCorpNo(), partCode);
        if (part.eof())
            throw new PartNotFindException(partCode);
        int it = 0;
        for (var row : cdsTranB)
            it = Math.max(it, row.getInt("It_"));
        double rate1 = part.getDouble("BoxNum_");
        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", handle.getCorpNo());
        cdsTranB.setValue("TBNo_", tbNo);
        cdsTranB.setValue("It_", it + 1);
        cdsTranB.setValue("PartCode_", partCode);
        cdsTranB.setValue("Desc_", part.getString("Desc_"));
        cdsTranB.setValue("Spec_", part.getString("Spec_"));
        cdsTranB.setValue("Unit_", part.getString("Unit_"));
        cdsTranB.setValue("Unit1_", part.getString("BoxUnit_"));
        cdsTranB.setValue("Rate1_", rate1);
        // Box quantity to four decimals; for example, 10 pieces at 12 per box give 0.8333, and a
        // part with no box rate gets 0.
        cdsTranB.setValue("Num1_", rate1 > 0 ? Utils.roundTo(num / rate1, -4) : 0);
        cdsTranB.setValue("Num_", num);
        // A new line starts with nothing received and Finish_ set to 0.
        cdsTranB.setValue("InNum_", 0);
        cdsTranB.setValue("OriUP_", up);
        cdsTranB.setValue("IsFree_", isFree);
        // Amount to two decimals, for example 4 at 2.5 gives 10; a free item's amount is 0 while
        // OriUP_ keeps the price.
        cdsTranB.setValue("OriAmount_", isFree ? 0 : Utils.roundTo(num * up, -2));
        cdsTranB.setValue("ReceiveDate_", receiveDate);
        cdsTranB.setValue("Remark_", remark);
        cdsTranB.setValue("CWCode_", cwCode);
        cdsTranB.setValue("OrdNo_", ordNo);
        cdsTranB.setValue("OrdIt_", ordIt);
        cdsTranB.setValue("Final_", final_);
        cdsTranB.setValue("Finish_", 0);
        cdsTranB.post();
    }
}

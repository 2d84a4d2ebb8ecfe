/*
 * A list of parts with required quantities is turned into at most one production order and at most
 * one purchase order, both inside a single Transaction. Each order's number and header are created
 * only when the first part of that kind appears, and each order numbers its own lines from 1.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;

/**
 * 仓库补货服务
 */
@Component
public class TAppStockCWT implements IService {

    /**
     * 按需求数量（ReqNum_）生成订单：有BOM的料号（BomLevel_ 大于 0）生成生产订单（MK，OrdH/OrdB），
     * 其它料号生成采购订单（DA，PurH/PurB）；单头取传入的管理编号与备注。返回生成的单号。
     */
    public DataSet createPur(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataSet dataOut = new DataSet();
        // Both order numbers stay null until needed, so a call with only BOM parts creates no
        // purchase order, and the reverse also holds.
        String daNo = null;
        String mkNo = null;
        int daIt = 0;
        int mkIt = 0;
        // Every row is validated inside the transaction. A bad quantity or unknown part throws
        // before the commit, part way through the rows.
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                String partCode = row.getString("PartCode_");
                double num = row.getDouble("ReqNum_");
                DataValidateException.stopRun(String.format("料号 %s 的数量必须大于0", partCode), num <= 0);
                DataSet part = ParamQuery.open(handle, "select Desc_,Spec_,Unit_,BomLevel_ from PartInfo where CorpNo_=? "
                        + "and Code_=?", handle.getCorpNo(), partCode);
                DataValidateException.stopRun(String.format("商品编号 %s 不存在", partCode), part.eof());
                if (part.getInt("BomLevel_") > 0) {
                    if (mkNo == null) {
                        mkNo = BuildTBNo.CreateOfTB(handle, TBType.MK);
                        // The production header is a draft, status 0, dated today, carrying the
                        // head's ManageNo_ and Remark_.
                        ParamQuery.exec(handle, "insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,Status_,Remark_) "
                                + "values (?,'MK',?,?,?,0,?)", handle.getCorpNo(), mkNo, new FastDate().toString(),
                                headIn.getString("ManageNo_"), headIn.getString("Remark_"));
                        dataOut.append().setValue("TBNo_", mkNo);
                    }
                    // Num1_ equals Num_ with Rate1_ 1.
                    ParamQuery.exec(handle, "insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,Num1_,Rate1_) "
                            + "values (?,?,?,?,?,?,?,?,?,1)", handle.getCorpNo(), mkNo, ++mkIt, partCode,
                            part.getString("Desc_"), part.getString("Spec_"), part.getString("Unit_"), num, num);
                } else {
                    if (daNo == null) {
                        daNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
                        // Unlike the production header, the purchase header also records the user
                        // and the database time.
                        ParamQuery.exec(handle, "insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,Status_,Remark_,"
                                + "AppUser_,AppDate_) values (?,'DA',?,?,?,0,?,?,now())", handle.getCorpNo(), daNo,
                                new FastDate().toString(), headIn.getString("ManageNo_"), headIn.getString("Remark_"),
                                handle.getUserCode());
                        dataOut.append().setValue("TBNo_", daNo);
                    }
                    // Purchase lines start with nothing received and are not finished.
                    ParamQuery.exec(handle, "insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,InNum_,Finish_) "
                            + "values (?,?,?,?,?,?,?,?,0,0)", handle.getCorpNo(), daNo, ++daIt, partCode,
                            part.getString("Desc_"), part.getString("Spec_"), part.getString("Unit_"), num);
                }
            }
            tx.commit();
        }
        // An empty input produces an empty result with no orders.
        return dataOut.setOk();
    }
}

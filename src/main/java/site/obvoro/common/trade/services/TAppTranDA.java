package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;

/**
 * 采购订单（DA）服务：单头 PurH，单身 PurB
 */
@Component
public class TAppTranDA implements IService {

    /** 采购订单的单头与单身 */
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("TBNo_");
        DataSet head = ParamQuery.open(handle, "select * from PurH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        if (head.eof())
            throw new DataQueryException("采购订单 %s 不存在", tbNo);
        DataSet dataOut = ParamQuery.open(handle, "select * from PurB where CorpNo_=? and TBNo_=? order by It_",
                handle.getCorpNo(), tbNo);
        dataOut.head().copyValues(head.current());
        return dataOut.setOk();
    }

    /** 修改采购订单单身：以传入的明细为准，未传入的明细删除，传入的明细更新数量与备注 */
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("单据编号不允许为空！", tbNo.isEmpty());
        DataValidateException.stopRun("已生效的采购订单不允许修改！", ParamQuery.open(handle,
                "select Status_ from PurH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo).getInt("Status_") == 1);
        try (Transaction tx = new Transaction(handle)) {
            List<Integer> items = new ArrayList<>();
            for (DataRow row : dataIn) {
                items.add(row.getInt("It_"));
                ParamQuery.exec(handle, "update PurB set Num_=?,Remark_=? where CorpNo_=? and TBNo_=? and It_=?",
                        row.getDouble("Num_"), row.getString("Remark_"), handle.getCorpNo(), tbNo, row.getInt("It_"));
            }
            for (DataRow row : ParamQuery.open(handle, "select It_ from PurB where CorpNo_=? and TBNo_=?",
                    handle.getCorpNo(), tbNo))
                if (!items.contains(row.getInt("It_")))
                    ParamQuery.exec(handle, "delete from PurB where CorpNo_=? and TBNo_=? and It_=?", handle.getCorpNo(),
                            tbNo, row.getInt("It_"));
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** 采购订单明细单项结案（Value 为新的结案状态），记录结案备注 */
    public DataSet update_finish(IHandle handle, DataSet dataIn) throws DataValidateException {
        for (DataRow row : dataIn) {
            int count = ParamQuery.exec(handle, "update PurB set Finish_=?,FinishRemark_=? where CorpNo_=? and TBNo_=? and It_=?",
                    row.getInt("Value"), row.getString("FinishRemark_"), handle.getCorpNo(), row.getString("TBNo_"),
                    row.getInt("It_"));
            DataValidateException.stopRun(String.format("找不到采购订单明细 %s-%s", row.getString("TBNo_"), row.getString("It_")),
                    count == 0);
        }
        return new DataSet().setOk();
    }

    /**
     * 按订单（OrdNo_）的采购计划生成采购订单：每个料号（PartCode_）取其申购数量（ReqNum_，未设时为未领数量），
     * 采购计划改为已转采购；返回生成的单号
     */
    public DataSet AppendShopingCar(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String ordNo = headIn.getString("OrdNo_");
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
            int it = 0;
            for (DataRow row : dataIn) {
                DataSet plan = ParamQuery.open(handle, "select m.ReqNum_,m.NeedNum_,m.TakeNum_,p.Desc_,p.Spec_,p.Unit_ "
                        + "from MakeListB m inner join PartInfo p on p.CorpNo_=m.CorpNo_ and p.Code_=m.PartCode_ "
                        + "where m.CorpNo_=? and m.OrdNo_=? and m.PartCode_=?", handle.getCorpNo(), ordNo,
                        row.getString("PartCode_"));
                DataValidateException.stopRun(String.format("订单 %s 的采购计划中没有料号 %s", ordNo, row.getString("PartCode_")),
                        plan.eof());
                double num = plan.getDouble("ReqNum_") > 0 ? plan.getDouble("ReqNum_")
                        : plan.getDouble("NeedNum_") - plan.getDouble("TakeNum_");
                ParamQuery.exec(handle, "insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,InNum_,Finish_,"
                        + "OrdNo_,Remark_) values (?,?,?,?,?,?,?,?,0,0,?,?)", handle.getCorpNo(), tbNo, ++it,
                        row.getString("PartCode_"), plan.getString("Desc_"), plan.getString("Spec_"), plan.getString("Unit_"),
                        num, ordNo, headIn.getString("Remark_"));
                ParamQuery.exec(handle, "update MakeListB set PurStatus_=1 where CorpNo_=? and OrdNo_=? and PartCode_=?",
                        handle.getCorpNo(), ordNo, row.getString("PartCode_"));
            }
            ParamQuery.exec(handle, "insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,ManageNo_,Status_,Remark_,AppUser_,"
                    + "AppDate_) values (?,'DA',?,?,?,?,0,?,?,now())", handle.getCorpNo(), tbNo, new FastDate().toString(),
                    headIn.getString("DeptCode_"), ordNo, headIn.getString("Remark_"), handle.getUserCode());
            tx.commit();
            dataOut.append().setValue("TBNo_", tbNo);
        }
        return dataOut.setOk();
    }
}

/*
 * appendToLocal passes the message straight to execute. execute first deletes the change number's
 * earlier summary and detail rows, so a rerun replaces them instead of adding to them. For each
 * part it loads four sets of open source lines, and detail writes each line to the detail table
 * and returns that set's remaining total. Those totals, together with the PartInfo and PartStock
 * figures, give the balance and the suggestions, which are written as one summary row per part.
 */
package site.obvoro.common.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ecn.entity.ECNChangeBEntity;
import site.obvoro.common.ecn.entity.ECNChangeMRPDetailEntity.SrcTypeEnum;
import site.obvoro.common.queue.data.ECNChangeMRPData;

/**
 * ECN变更单MRP数据生成：按变更单的每个料号，重新计算库存、待进货量（DA）、待出货量（OD）、待生产量（MK）、
 * 待领料量（采购计划），平衡量与建议退货/采购量，写入 t_ecn_change_mrp 及其来源明细 t_ecn_change_mrp_detail。
 * 队列在本程序内消费：加入即执行。
 */
public class QueueECNChangeMRP {

    public void appendToLocal(IHandle handle, ECNChangeMRPData data) {
        execute(handle, data);
    }

    public boolean execute(IHandle handle, ECNChangeMRPData data) {
        String corpNo = handle.getCorpNo();
        String tbNo = data.getEcn_no_();
        // Both deletes are limited to this company and change number; without them a rerun would
        // leave duplicate summary and detail rows.
        ParamQuery.exec(handle, "delete from t_ecn_change_mrp where corp_no_=? and tb_no_=?", corpNo, tbNo);
        ParamQuery.exec(handle, "delete from t_ecn_change_mrp_detail where corp_no_=? and tb_no_=?", corpNo, tbNo);
        // A part listed several times in t_ecn_change_b is processed once, using its highest
        // opera_type_ ordinal.
        DataSet parts = ParamQuery.open(handle, "select part_code_,max(opera_type_) as opera_type_ from t_ecn_change_b "
                + "where corp_no_=? and tb_no_=? group by part_code_", corpNo, tbNo);
        for (DataRow part : parts) {
            String partCode = part.getString("part_code_");
            int operaType = part.getInt("opera_type_");
            // 待进货量：未结案的采购订单明细
            DataSet pur = ParamQuery.open(handle, "select h.TBNo_ as no,b.It_ as it,h.TBDate_ as date,h.ManageNo_ as manage,"
                    + "b.Num_ as num,b.InNum_ as finish from PurH h inner join PurB b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ "
                    + "where h.CorpNo_=? and b.PartCode_=? and h.Status_>-1 and b.Finish_=0 and b.Num_>b.InNum_", corpNo, partCode);
            // 待出货量：生效销售订单未出货的明细
            DataSet ord = ParamQuery.open(handle, "select h.TBNo_ as no,b.It_ as it,h.TBDate_ as date,h.ManageNo_ as manage,"
                    + "b.Num_ as num,b.OutNum_ as finish from OrdH h inner join OrdB b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ "
                    + "where h.CorpNo_=? and h.TB_='OD' and b.PartCode_=? and h.Status_=1 and b.Num_>b.OutNum_", corpNo, partCode);
            // 待生产量：生效生产订单未完工的明细
            DataSet make = ParamQuery.open(handle, "select h.TBNo_ as no,b.It_ as it,h.TBDate_ as date,h.ManageNo_ as manage,"
                    + "b.Num_ as num,b.InNum_ as finish from OrdH h inner join OrdB b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ "
                    + "where h.CorpNo_=? and h.TB_='MK' and b.PartCode_=? and h.Status_=1 and b.Num_>b.InNum_", corpNo, partCode);
            // 待领料量：未结案的采购计划
            DataSet plan = ParamQuery.open(handle, "select m.OrdNo_ as no,m.OrdIt_ as it,h.TBDate_ as date,h.ManageNo_ as manage,"
                    + "m.NeedNum_ as num,m.TakeNum_ as finish from MakeListB m left join OrdH h on h.CorpNo_=m.CorpNo_ "
                    + "and h.TBNo_=m.OrdNo_ where m.CorpNo_=? and m.PartCode_=? and m.Finish_=0 and m.NeedNum_>m.TakeNum_",
                    corpNo, partCode);
            // Each call also inserts detail rows, so these four values are the remaining
            // quantities (num minus finish), summed per source kind.
            double purNum = detail(handle, tbNo, partCode, SrcTypeEnum.待进货量, pur);
            double ordNum = detail(handle, tbNo, partCode, SrcTypeEnum.待出货量, ord);
            double makeNum = detail(handle, tbNo, partCode, SrcTypeEnum.待生产量, make);
            double planNum = detail(handle, tbNo, partCode, SrcTypeEnum.待领料量, plan);

            // PartStock is left-joined, so a part with no stock row still returns its description,
            // spec, unit and BOM level.
            DataSet info = ParamQuery.open(handle, "select p.Desc_,p.Spec_,p.Unit_,p.BomLevel_,s.Stock_,s.WarnNum_,s.MaxStock_ "
                    + "from PartInfo p left join PartStock s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_ "
                    + "where p.CorpNo_=? and p.Code_=?", corpNo, partCode);
            double stock = info.getDouble("Stock_");
            double warnNum = info.getDouble("WarnNum_");
            double maxStock = info.getDouble("MaxStock_");
            // Example: stock 100, incoming 30 and to-produce 20, less to-ship 50 and to-pick 40,
            // gives a balance of 60.
            double balance = stock + purNum + makeNum - ordNum - planNum;
            // 变更后不再使用的料号（原始数据、删除材料）建议退回全部结余；其它料号超出安全库存上限的部分建议退回
            boolean outgoing = operaType == ECNChangeBEntity.OperaTypeEnum.原始数据.ordinal()
                    || operaType == ECNChangeBEntity.OperaTypeEnum.删除材料.ordinal();
            // With a balance of 60, an outgoing part suggests returning 60. Otherwise a maxStock
            // of 50 suggests returning 10, and a maxStock of 0 or less suggests nothing. A
            // negative balance never produces a return.
            double suggestBack = outgoing ? Math.max(0, balance) : maxStock > 0 ? Math.max(0, balance - maxStock) : 0;
            // Outgoing parts get no purchase suggestion. Other parts are topped up to warnNum, so
            // warnNum 80 with a balance of 60 gives 20, and a balance at or above warnNum gives 0.
            double suggestPur = outgoing ? 0 : Math.max(0, warnNum - balance);
            // update_date_ is the application clock time written as text, not the database's time.
            ParamQuery.exec(handle, "insert into t_ecn_change_mrp (corp_no_,tb_no_,part_code_,desc_,spec_,unit_,cur_stock_,"
                    + "warn_num_,max_stock_,pur_num_,ord_num_,make_num_,plan_num_,balance_num_,suggest_back_,suggest_pur_,"
                    + "bom_level_,update_user_,update_date_) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", corpNo, tbNo,
                    partCode, info.getString("Desc_"), info.getString("Spec_"), info.getString("Unit_"), stock, warnNum,
                    maxStock, purNum, ordNum, makeNum, planNum, balance, suggestBack, suggestPur, info.getInt("BomLevel_"),
                    handle.getUserCode(), new Datetime().toString());
        }
        // Returns true; appendToLocal ignores the result.
        return true;
    }

    /** 写入来源明细，返回其剩余数合计 */
    private double detail(IHandle handle, String tbNo, String partCode, SrcTypeEnum srcType, DataSet items) {
        double total = 0;
        for (DataRow row : items) {
            String srcNo = row.getString("no");
            // Example: num 100 with finish 35 records and adds 65; the four queries only return
            // lines whose num exceeds finish, so each remain is positive.
            double remain = row.getDouble("num") - row.getDouble("finish");
            total += remain;
            // src_tb_ holds the first two characters of the source number, or "" when it is
            // shorter. src_date_ is null when the line has no date, as for a plan whose order
            // header is missing from the left join.
            ParamQuery.exec(handle, "insert into t_ecn_change_mrp_detail (corp_no_,tb_no_,part_code_,src_type_,src_tb_,"
                    + "src_date_,src_no_,src_it_,manage_no_,num_,finish_num_,remain_num_) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                    handle.getCorpNo(), tbNo, partCode, srcType.ordinal(), srcNo.length() >= 2 ? srcNo.substring(0, 2) : "",
                    row.hasValue("date") ? row.getFastDate("date").toString() : null, srcNo, row.getInt("it"),
                    row.getString("manage"), row.getDouble("num"), row.getDouble("finish"), remain);
        }
        return total;
    }
}

/*
 * The class serves the part-replacement screens: listing a part's substitutes, searching parts,
 * adding substitute pairs, and performing replacements. A replacement either splits a draft
 * issue-note line (TranC2B) or moves order material needs (MakeListB) onto substitutes. Both
 * replacement paths run their writes in one Transaction and write one t_part_replace_log row per
 * substitute. logSearch reads those rows back.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.pdm.entity.PartreplaceLogEntity;
import site.obvoro.common.stock.bo.GetStockDetail;

/**
 * 替用料（PartReplace：商品与其替用商品）：查询、选择商品、新增替用商品；领料单材料的替换与替换记录
 * （t_part_replace_log），以及把订单用料（MakeListB）替换为替用料
 */
@Component
public class SvrPartReplace implements IService {

    /**
     * 商品 PartCode_ 的替用商品，含其库存 Stock_（给了仓别 CWCode_ 时为该仓别的库存，否则为总库存）；Disable_ 为真时
     * 只列出未停用的
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The flag is bound as 1 or 0. With 1, the `?=0` branch is false, so only rows whose
        // Disable_ is null or 0 pass. The left join yields Stock_ 0 when a substitute has no
        // PartStock row, and ReplaceNum_ starts at 0 for the caller to fill in.
        DataSet dataOut = ParamQuery.open(handle, "select r.PartCode_,r.RePartCode_,pi.Desc_ as ReDesc_,pi.Spec_ as ReSpec_,"
                + "pi.Unit_ as ReUnit_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,ifnull(ps.Stock_,0) as Stock_,"
                + "0 as ReplaceNum_ from PartReplace r "
                + "inner join PartInfo pi on pi.CorpNo_=r.CorpNo_ and pi.Code_=r.RePartCode_ "
                + "left join PartStock ps on ps.CorpNo_=r.CorpNo_ and ps.Code_=r.RePartCode_ "
                + "where r.CorpNo_=? and r.PartCode_=? and (?=0 or ifnull(r.Disable_,0)=0) order by r.RePartCode_",
                handle.getCorpNo(), headIn.getString("PartCode_"), headIn.getBoolean("Disable_") ? 1 : 0);
        // With a warehouse given, the total stock from the join is overwritten row by row. This
        // issues one GetStockDetail lookup per substitute.
        if (headIn.hasValue("CWCode_"))
            for (DataRow row : dataOut)
                row.setValue("Stock_", GetStockDetail.getStockNum(handle, row.getString("RePartCode_"),
                        headIn.getString("CWCode_")));
        return dataOut.setState(1);
    }

    /**
     * 查询商品（可作为替用商品者，未停用）：编号、品名、规格任一包含 SearchText_，品名、规格、品牌、类别（PartClass_）包含
     * 所给者，或类别 partClass（“大类->中类->小类”）；最多 maxRecord（或 MaxRecord_，默认 500）笔
     */
    public DataSet searchPartinfo(IHandle handle, DataRow headIn) {
        // The filters below are appended to this base as extra `and` clauses. Each clause adds its
        // placeholder values to params in the same order, so the two must stay in step.
        StringBuilder sql = new StringBuilder("select pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.Class1_,"
                + "pi.Class2_,pi.Class3_,ifnull(ps.Stock_,0) as Stock_ from PartInfo pi left join PartStock ps "
                + "on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ where pi.CorpNo_=? and ifnull(pi.Used_,0)<2");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        // One search text matches code, name or spec, so the same wrapped value is bound three
        // times.
        if (headIn.hasValue("SearchText_")) {
            sql.append(" and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
            String text = "%" + headIn.getString("SearchText_") + "%";
            params.add(text);
            params.add(text);
            params.add(text);
        }
        // Each pair maps an input field to a column for a contains match. PartClass_ is tested
        // only against Class1_.
        for (String[] item : new String[][] { { "Desc_", "pi.Desc_" }, { "Spec_", "pi.Spec_" }, { "Brand_", "pi.Brand_" },
                { "PartClass_", "pi.Class1_" } }) {
            if (headIn.hasValue(item[0])) {
                sql.append(" and ").append(item[1]).append(" like ?");
                params.add("%" + headIn.getString(item[0]) + "%");
            }
        }
        // For example, "A->B" adds Class1_=A and Class2_=B, while "->B" adds only Class2_=B. An
        // empty value splits into one empty piece, which is skipped. Pieces after the third are
        // ignored.
        String[] classes = headIn.getString("partClass").split("->");
        for (int i = 0; i < classes.length && i < 3; i++) {
            if (!classes[i].isEmpty()) {
                sql.append(" and pi.Class").append(i + 1).append("_=?");
                params.add(classes[i]);
            }
        }
        // maxRecord wins over MaxRecord_. The resulting int is appended into the SQL text rather
        // than bound.
        int max = headIn.hasValue("maxRecord") ? headIn.getInt("maxRecord")
                : headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500;
        sql.append(" order by pi.Code_ limit ").append(max);
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ParamQuery.open(handle, sql.toString(), params.toArray()));
        return dataOut.setState(1);
    }

    /** 为商品 PartCode_ 增加替用商品（单身 RePartCode_），已有者不重复增加 */
    public DataSet appendReplacePartCode(IHandle handle, DataSet dataIn) throws DataValidateException {
        // The head holds the main part, and each body row holds one substitute to add.
        String partCode = dataIn.head().getString("PartCode_");
        DataValidateException.stopRun("主商品编号不允许为空！", Utils.isEmpty(partCode));
        for (DataRow row : dataIn) {
            String rePartCode = row.getString("RePartCode_");
            // The check runs per row before that row's insert. partCode is already known to be
            // non-empty here, so equals is called on a real value.
            DataValidateException.stopRun("替用商品不能是主商品自身！", partCode.equals(rePartCode));
            // The insert-select only yields a row when the pair is absent, so resending an
            // existing pair changes nothing. New pairs start enabled, with the current user and
            // time.
            ParamQuery.exec(handle, "insert into partreplace (CorpNo_,PartCode_,RePartCode_,Disable_,AppUser_,AppDate_) "
                    + "select ?,?,?,0,?,? from dual where not exists (select 1 from partreplace where CorpNo_=? "
                    + "and PartCode_=? and RePartCode_=?)", handle.getCorpNo(), partCode, rePartCode,
                    handle.getUserCode(), new Datetime().toString(), handle.getCorpNo(), partCode, rePartCode);
        }
        return new DataSet().setState(1);
    }

    /**
     * 以替用商品替换领料单（草稿）单序 It_ 的材料：原材料减去替换总数 ReplaceNum_，每个替用商品增加一笔单身，
     * 并记入替换记录（生产）
     */
    public DataSet replacePartBA(IHandle handle, DataSet dataIn) throws DataValidateException {
        // The head carries the note number, the line It_ and the total ReplaceNum_. Each body row
        // carries one substitute with its own ReplaceNum_.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        DataSet head = ParamQuery.open(handle, "select Status_ from TranC2H where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), tbNo);
        DataValidateException.stopRun(String.format("领料单 %s 不存在！", tbNo), head.eof());
        // Per the message, Status_ 0 is the draft state. Any other status stops the call before
        // anything is written.
        DataValidateException.stopRun("只有草稿状态的领料单才能替换材料！", head.getInt("Status_") != 0);
        DataSet line = ParamQuery.open(handle, "select * from TranC2B where CorpNo_=? and TBNo_=? and It_=?",
                handle.getCorpNo(), tbNo, headIn.getInt("It_"));
        DataValidateException.stopRun(String.format("领料单 %s 没有单序 %s！", tbNo, headIn.getString("It_")), line.eof());
        double total = headIn.getDouble("ReplaceNum_");
        // The total must lie in (0, Num_] of the chosen line. The body rows' quantities are not
        // compared with it.
        DataValidateException.stopRun("替换数量必须大于0！", total <= 0);
        DataValidateException.stopRun("替换数量不能大于原材料数量！", total > line.getDouble("Num_"));
        try (Transaction tx = new Transaction(handle)) {
            // The line keeps the remainder, rounded to 4 decimals. For example, Num_ 10 with a
            // total of 3.5 leaves 6.5. Num_ and Num1_ are both set, and OriAmount_ is recomputed
            // from the line's own OriUP_.
            double rest = Utils.roundTo(line.getDouble("Num_") - total, -4);
            ParamQuery.exec(handle, "update TranC2B set Num_=?,Num1_=?,OriAmount_=OriUP_*? where UID_=?", rest, rest, rest,
                    line.getInt("UID_"));
            DataSet max = ParamQuery.open(handle, "select max(It_) as It_ from TranC2B where CorpNo_=? and TBNo_=?",
                    handle.getCorpNo(), tbNo);
            int it = max.getInt("It_");
            for (DataRow row : dataIn) {
                String rePartCode = row.getString("RePartCode_");
                double num = row.getDouble("ReplaceNum_");
                DataSet part = ParamQuery.open(handle, "select Desc_,Spec_,Unit_,InUP_ from PartInfo where CorpNo_=? and Code_=?",
                        handle.getCorpNo(), rePartCode);
                DataValidateException.stopRun(String.format("商品编号 %s 不存在！", rePartCode), part.eof());
                // Each new line takes its description and unit from PartInfo and is priced at
                // InUP_, so OriAmount_ is num times InUP_. Warehouse, order, order item and work
                // number are copied from the original line. Final_ is 0, and the remark names the
                // replaced part.
                ParamQuery.exec(handle, "insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,Num1_,"
                        + "Rate1_,OriUP_,OriAmount_,CWCode_,OrdNo_,OrdIt_,WKNo_,Remark_,Final_,UpdateKey_) "
                        + "values (?,?,?,?,?,?,?,?,?,1,?,?,?,?,?,?,?,0,?)", handle.getCorpNo(), tbNo, ++it, rePartCode,
                        part.getString("Desc_"), part.getString("Spec_"), part.getString("Unit_"), num, num,
                        part.getDouble("InUP_"), num * part.getDouble("InUP_"), line.getString("CWCode_"),
                        line.getString("OrdNo_"), line.getInt("OrdIt_"), line.getString("WKNo_"),
                        "替换 " + line.getString("PartCode_"), Utils.newGuid());
                // The log row records the original line's It_, not the new line number. The type
                // is the ordinal of 生产.
                ParamQuery.exec(handle, "insert into t_part_replace_log (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,PartCode_,RePartCode_,"
                        + "Num_,ReplaceType_,ReplaceDate_,AppUser_) values (?,?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(),
                        tbNo, line.getInt("It_"), line.getString("OrdNo_"), line.getInt("OrdIt_"),
                        line.getString("PartCode_"), rePartCode, num, PartreplaceLogEntity.ReplaceType.生产.ordinal(),
                        new Datetime().toString(), handle.getUserCode());
            }
            // The header total is recomputed as the sum of all lines after the reduction and the
            // inserts.
            ParamQuery.exec(handle, "update TranC2H set TNum_=(select sum(Num_) from TranC2B where CorpNo_=? and TBNo_=?) "
                    + "where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo, handle.getCorpNo(), tbNo);
            // A missing substitute part throws inside the block, so the call leaves before this
            // commit.
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * 订单（OrdNo_、OrdIt_）用料 PartCode_ 以替代料替换：原用料扣减替换总量（IsDelete_ 且扣完时删除），替代料按数量
     * 各加一笔用料，并记入替换记录（t_part_replace_log）；已转采购的用料不允许替换
     */
    public DataSet replacePart(IHandle handle, DataSet dataIn) throws DataValidateException {
        // The head names the order line, the material being replaced and the total to move. The
        // body rows give the substitutes and their quantities.
        DataRow headIn = dataIn.head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        String partCode = headIn.getString("PartCode_");
        double replaceNum = headIn.getDouble("ReplaceNum_");
        DataValidateException.stopRun("替换数量必须大于0！", replaceNum <= 0);
        // If several rows match, only the first one read is used for the checks and the update.
        DataSet line = ParamQuery.open(handle, "select * from MakeListB where CorpNo_=? and OrdNo_=? and OrdIt_=? and PartCode_=?",
                handle.getCorpNo(), ordNo, ordIt, partCode);
        DataValidateException.stopRun(String.format("订单 %s-%s 没有用料 %s！", ordNo, ordIt, partCode), line.eof());
        // Per the message, PurStatus_ 1 means the material has already been turned into
        // purchasing. Such material is refused.
        DataValidateException.stopRun(String.format("用料 %s 已转采购，不允许替换！", partCode), line.getInt("PurStatus_") == 1);
        double needNum = line.getDouble("NeedNum_");
        DataValidateException.stopRun(String.format("替换数量 %s 大于需求数量 %s！", replaceNum, needNum), replaceNum > needNum);
        try (Transaction tx = new Transaction(handle)) {
            // For example, NeedNum_ 10 with 10 replaced leaves 0. The row is deleted only when
            // IsDelete_ is set; otherwise it stays with NeedNum_ 0. Replacing 4 leaves 6.
            double remain = needNum - replaceNum;
            if (headIn.getBoolean("IsDelete_") && remain <= 0)
                ParamQuery.exec(handle, "delete from MakeListB where UID_=?", line.getInt("UID_"));
            else
                ParamQuery.exec(handle, "update MakeListB set NeedNum_=? where UID_=?", remain, line.getInt("UID_"));
            // Rows with a zero or negative quantity are skipped. The body quantities are not
            // reconciled with the head total.
            for (DataRow row : dataIn.records()) {
                if (row.getDouble("ReplaceNum_") <= 0)
                    continue;
                // Each substitute becomes a new need row that is not yet purchased, with a remark
                // naming the replaced part.
                ParamQuery.exec(handle, "insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,PurStatus_,Remark_,"
                        + "AppUser_,AppDate_) values (?,?,?,?,?,0,?,?,?)", handle.getCorpNo(), ordNo, ordIt,
                        row.getString("RePartCode_"), row.getDouble("ReplaceNum_"), "替换 " + partCode, handle.getUserCode(),
                        new Datetime().toString());
                // Unlike replacePartBA, this log row has no document number or line, only the
                // order number and item.
                ParamQuery.exec(handle, "insert into t_part_replace_log (CorpNo_,OrdNo_,OrdIt_,PartCode_,RePartCode_,ReplaceType_,"
                        + "Num_,ReplaceDate_,AppUser_) values (?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), ordNo, ordIt, partCode,
                        row.getString("RePartCode_"), PartreplaceLogEntity.ReplaceType.生产.ordinal(), row.getDouble("ReplaceNum_"),
                        new Datetime().toString(), handle.getUserCode());
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** 替换记录：主商品（订单产品）、原始材料、替换材料、替换日期 */
    public DataSet logSearch(IHandle handle, DataRow headIn) {
        // OrdB is joined on order number and item to show the finished product, and PartInfo is
        // joined twice for the original and replacement descriptions. All joins are left joins, so
        // log rows without an order line still appear, with those columns null.
        StringBuilder sql = new StringBuilder("select l.*,ob.PartCode_ as FinalPartCode,ob.Desc_ as FinalPartDesc,"
                + "ob.Spec_ as FinalPartSpec,p1.Desc_,p1.Spec_,p1.Class1_ as partClass,p2.Desc_ as ReDesc_,"
                + "p2.Spec_ as ReSpec_,p2.Class1_ as rePartClass from t_part_replace_log l "
                + "left join OrdB ob on ob.CorpNo_=l.CorpNo_ and ob.TBNo_=l.OrdNo_ and ob.It_=l.OrdIt_ "
                + "left join PartInfo p1 on p1.CorpNo_=l.CorpNo_ and p1.Code_=l.PartCode_ "
                + "left join PartInfo p2 on p2.CorpNo_=l.CorpNo_ and p2.Code_=l.RePartCode_ where l.CorpNo_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        // SearchText_ filters on the order line's product code, not on the replaced material.
        for (String[] item : new String[][] { { "SearchText_", "ob.PartCode_" }, { "PartCodeText_", "l.PartCode_" },
                { "RePartCodeText_", "l.RePartCode_" } }) {
            if (headIn.hasValue(item[0])) {
                sql.append(" and ").append(item[1]).append(" like ?");
                params.add("%" + headIn.getString(item[0]) + "%");
            }
        }
        // Dates filter only when a start is given. The end value gets 23:59:59 appended, so the
        // whole end day is included.
        if (headIn.hasValue("start_date_time_")) {
            sql.append(" and l.ReplaceDate_ between ? and ?");
            params.add(headIn.getString("start_date_time_"));
            params.add(headIn.getString("end_date_time_") + " 23:59:59");
        }
        // Newest replacements come first, capped at 500 rows.
        sql.append(" order by l.ReplaceDate_ desc limit 500");
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ParamQuery.open(handle, sql.toString(), params.toArray()));
        return dataOut.setState(1);
    }
}

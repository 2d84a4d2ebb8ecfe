/*
 * Service for estimating material shortage against production orders. search lists approved order
 * lines that go to production, together with their dispatched totals and customer names. detail
 * takes one order line, or a part and quantities supplied by the caller, and fills dataOut through
 * expandBOMDetail. For each BOM component, that method writes need, dispatched need, open demand,
 * shortage and issued quantities. It either recurses through the whole BOM tree or stops after one
 * level and flags components that have BOMs of their own. updateRemark writes Remark_ back to
 * order lines.
 */
package site.obvoro.manufacture.mr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;

@Description("生产预估欠料")
@Component
@Scope("prototype")
public class SvrMakeEstimate extends CustomService {

    // 查询已审核且上生产的订单明细
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo()); // 帐套号
        // DateTo is read whenever DateFrom is present, so both ends of the range are expected
        // together.
        if (headIn.hasValue("DateFrom")) f.byBetween("h.TBDate_",
                headIn.getFastDate("DateFrom"), headIn.getFastDate("DateTo"));
        if (headIn.hasValue("TBNo_")) f.byField("h.TBNo_", headIn.getString("TBNo_")); // 订单号码
        if (headIn.hasValue("CusCode_")) f.byField("h.CusCode_", headIn.getString("CusCode_")); // 客户代码
        // ManageNo_ and the keyword are matched through byLink against the listed columns instead
        // of the exact byField match used for the other filters.
        if (headIn.hasValue("ManageNo_")) f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_")); // 管理编号
        if (headIn.hasValue("SearchText_")) f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_")); // 关键字
        if (headIn.hasValue("MKFinish_")) f.byField("b.MKFinish_", headIn.getInt("MKFinish_")); // 是否完工
        if (headIn.hasValue("ToBA_")) f.byField("s.ToBA_", headIn.getInt("ToBA_")); // 是否带料
        //添加产品编码3级分类查询
        if (headIn.hasValue("Class1_")) f.byField("pi.Class1_", headIn.getString("Class1_")); // 大类别
        if (headIn.hasValue("Class2_")) f.byField("pi.Class2_", headIn.getString("Class2_")); // 中分类
        if (headIn.hasValue("Class3_")) f.byField("pi.Class3_", headIn.getString("Class3_")); // 细分类
        if (headIn.hasValue("MaxRecord_")) f.setMaximum(headIn.getInt("MaxRecord_")); // 取数大小
        // These two filters always apply: only approved orders whose lines are sent to production
        // are listed.
        f.byField("h.Final_", 1); // 审核
        f.byField("b.ToMK_", 1); // 上生产
        f.add("select h.TBDate_,h.ManageNo_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_,");
        f.add("b.Remark_,s.WorkNum_,s.ToBA_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // The subquery totals WorkPlan Num_ for each order line of this account; the left join
        // keeps lines with no work plan, but their s columns come back null, so a ToBA_ filter
        // leaves them out.
        f.add("left join (select CorpNo_,OrdNo_,OrdIt_,sum(Num_) as WorkNum_,ToBA_ from %s", "WorkPlan");
        f.add("where CorpNo_='%s' group by OrdNo_,OrdIt_)s on s.CorpNo_=b.CorpNo_ and s.OrdNo_=b.TBNo_ and s.OrdIt_=b.It_", getCorpNo());
        // The inner join to PartInfo drops lines whose part has no PartInfo row, and it is the
        // source of the Class filters.
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by h.TBDate_,b.TBNo_,b.It_");
        f.openReadonly();

        this.dataOut().appendDataSet(f.dataSet());
        // 客户名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch())
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
        return true;
    }

    public boolean detail() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空", Utils.isEmpty(tbNo));
        String it = headIn.getString("It_");
        DataValidateException.stopRun("单序不允许为空", Utils.isEmpty(it));

        MysqlQuery ds = new MysqlQuery(this);
        // The total already dispatched for the order line becomes workNum; clear lets the same
        // query object run the next statement.
        ds.add("select sum(Num_) as WorkNum_ from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", tbNo).eq("OrdIt_", it).build();
        ds.open();
        double workNum = ds.getDouble("WorkNum_");
        ds.clear();

        ds.add("select Desc_,Spec_,PartCode_,MakeNum_ from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        ds.open();
        // A missing order line stops the call, so dataOut stays empty apart from nothing being
        // written.
        if (ds.eof())
            throw new WorkingException(String.format("订单号 %s 序 %s 不存在", tbNo, it));

        String partCode = ds.getString("PartCode_");
        double makeNum = ds.getDouble("MakeNum_");

        this.dataOut().head().setValue("DescSpec", ds.getString("Desc_") + "," + ds.getString("Spec_"));
        // The local flag is the inverse of the request's isPhone. When the request omits it or
        // sends false, expansion stops at one level and marks sub-assemblies; when it sends true,
        // the whole tree is expanded.
        boolean isPhone = !headIn.getBoolean("isPhone");
        // When both are given, PartCode_ replaces the line's part and Num_ replaces both
        // quantities as make,work. For example, 100,40 gives makeNum 100 and workNum 40; it needs
        // at least two comma-separated numbers.
        if (headIn.hasValue("PartCode_") && headIn.hasValue("Num_")) {
            partCode = headIn.getString("PartCode_");
            String[] num = headIn.getString("Num_").split(",");
            makeNum = Double.valueOf(num[0]);
            workNum = Double.valueOf(num[1]);
        }
        // An empty it marks the top level, which gets plain sequence numbers and its issued
        // quantities looked up.
        this.expandBOMDetail(partCode, makeNum, workNum, tbNo, it, "", isPhone);
        return true;
    }

    public boolean updateRemark() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("更新数据不允许为空", dataIn.eof());
        // Each input row is matched to its order line in this account; rows with no match are
        // passed over without error.
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            String remark = dataIn.getString("Remark_");
            cdsTmp.add("select * from %s", "OrdB");
            cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                cdsTmp.edit();
                cdsTmp.setValue("Remark_", remark);
                cdsTmp.post();
            }
        }

        return true;
    }

    /**
     * Appends one dataOut row per component of partCode's approved BOM. it is the numbering prefix
     * of the parent row and is empty at the top level.
     */
    private void expandBOMDetail(String partCode, double makeNum, double workNum, String ordNo, String ordIt, String it, boolean isPhone) {
        // 读取配方资料
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", partCode);
        // Only approved BOMs are read; the inner joins to PartInfo and PartStock leave out
        // components missing either row.
        f.byField("b.Final_", true);
        f.add("select pi.Desc_,pi.Spec_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,pi.BomLevel_,");
        f.add("ps.Stock_,ps.AvaiStock_ from %s b", "BOMB");
        f.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ ", "BOML1");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and l1.PartCode_=ps.Code_", "PartStock");
        MysqlQuery ds = f.openReadonly();

        // The distinct component codes feed the IN list of the open-demand query.
        Set<String> partCodes = ds.records().stream()
                .map(item -> item.getString("PartCode_"))
                .collect(Collectors.toSet());

        // 生产建议单未完成数量
        MysqlQuery query8 = new MysqlQuery(this);
        if (!Utils.isEmpty(partCodes)) {
            FastDate date = new FastDate();
            // TNum per part is NeedNum_ minus TakeNum_ summed over unfinished MakeListB lines
            // whose order is dated from six months ago to the end of today, with ToMK_, ToWK_ and
            // Status_ all 1.
            query8.add("select m.PartCode_,sum(m.NeedNum_-m.TakeNum_) as TNum");
            query8.add("from %s m", "MakeListB");
            query8.add("inner join %s h on h.CorpNo_=m.CorpNo_ and h.TBNo_=m.OrdNo_", "OrdH");
            query8.addWhere().eq("m.CorpNo_", getCorpNo())
                    .between("h.TBDate_", date.inc(Datetime.DateType.Month, -6).toDayStart(), date.toDayEnd())
                    .in("m.PartCode_", partCodes)
                    .eq("m.Finish_", 0)
                    .eq("h.ToMK_", 1)   // 是否上生产完成
                    .eq("h.ToWK_", 1)   // 是否上工序完成
                    .eq("h.Status_", 1)
                    .build();
            query8.add("group by m.PartCode_");
            query8.openReadonly();
        }

        while (ds.fetch()) {
            // Each component becomes a new row holding all BOM fields; recursive calls append
            // their rows right after their parent's, so the output is depth-first.
            this.dataOut().append().current().copyValues(ds.current());
            this.dataOut().setValue("ParentCode_", partCode);
            this.dataOut().setValue("isEnd_", true);
            this.dataOut().setValue("MakeUP_", 0);
            // Top-level rows take ds.recNo() as It_, and nested rows add it to the parent's It_;
            // for example, parent 2 and recNo 3 give 2.3.
            if ("".equals(it)) this.dataOut().setValue("It_", ds.recNo());
            else this.dataOut().setValue("It_", it + "." + ds.recNo());
            // A zero BaseNum_ is stored as 1, and baseNum is read back from the output row, so the
            // division below uses the corrected value.
            if (ds.getDouble("BaseNum_") == 0) this.dataOut().setValue("BaseNum_", 1);
            double totalNum = 0;
            // Components with no open demand keep totalNum 0 and get no TNum value.
            if (query8.locate("PartCode_", ds.getString("PartCode_"))) {
                totalNum = query8.getDouble("TNum");
                this.dataOut().setValue("TNum", totalNum);
            }

            // 底数取已修正后的值，为0时按1计算
            double baseNum = this.dataOut().getDouble("BaseNum_");
            // Example: makeNum 100, AssNum_ 2, baseNum 1, LoseRate_ 0.05 and FixedLoss_ 3 give 200
            // × 1.05 + 3 = 213; with workNum 40 the same formula gives wpNeedNum 87.
            double needNum = Utils.roundTo((makeNum * ds.getDouble("AssNum_") / baseNum) * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4);
            double wpNeedNum = Utils.roundTo((workNum * ds.getDouble("AssNum_") / baseNum) * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4);
            this.dataOut().setValue("NeedNum_", needNum);
            this.dataOut().setValue("WPNeedNum_", wpNeedNum);
            // Shortage is open demand plus needNum minus wpNeedNum minus Stock_, floored at 0;
            // with TNum 50 and Stock_ 100 the example gives 50 + 213 − 87 − 100 = 76.
            double oweNum = totalNum + needNum - wpNeedNum - ds.getDouble("Stock_");
            this.dataOut().setValue("OweNum_", oweNum < 0 ? 0 : oweNum);
            // Only top-level components have their issued quantity looked up; nested rows report 0
            // for both TakeNum_ and DiffNum_.
            if ("".equals(it)) {
                double takeNum = this.getTakeNum(ds.getString("PartCode_"), ordNo, ordIt);
                this.dataOut().setValue("TakeNum_", takeNum);
                this.dataOut().setValue("DiffNum_", needNum - takeNum);
            } else {
                this.dataOut().setValue("TakeNum_", 0);
                this.dataOut().setValue("DiffNum_", 0);
            }

            // In one-level mode, a component that has an approved BOM of its own is only marked,
            // by writing its code into IsPartCode_.
            if (isPhone) {
                // 判断当前循环物料是否存在半成品
                BuildQuery cdsTmp = new BuildQuery(this);
                cdsTmp.byField("b.CorpNo_", this.getCorpNo());
                cdsTmp.byField("b.PartCode_", ds.getString("PartCode_"));
                cdsTmp.byField("b.Final_", true);
                cdsTmp.add("select l1.PartCode_ from %s b", "BOMB");
                cdsTmp.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ ", "BOML1");
                MysqlQuery dataSet = cdsTmp.openReadonly();
                if (!dataSet.eof()) {
                    this.dataOut().setValue("IsPartCode_", ds.getString("PartCode_"));
                }
            } else {
                // Otherwise the component is expanded with its needNum and wpNeedNum as the new
                // make and work quantities, and its It_ as the prefix.
                expandBOMDetail(ds.getString("PartCode_"), needNum, wpNeedNum, ordNo, ordIt, this.dataOut().getString("It_"), false);
            }
        }
    }

    private double getTakeNum(String partCode, String ordNo, String ordIt) {
        MysqlQuery ds = new MysqlQuery(this);
        // Sums Num_ over approved TranC2B rows for this part and order line whose TBNo_ begins
        // with BA; the like pattern goes in as a format argument.
        ds.add("select sum(Num_) as Num_ from %s", "TranC2B");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", partCode)
                .eq("OrdNo_", ordNo).eq("OrdIt_", ordIt).eq("Final_", 1).build();
        ds.add("and TBNo_ like '%s'", "BA%");
        ds.openReadonly();
        return ds.getDouble("Num_");
    }
}

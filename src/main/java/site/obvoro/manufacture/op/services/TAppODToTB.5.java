package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-24")
public class TAppODToTB extends CustomService {
    /**
     * Lists cost lines of finalized orders for the current corporation, joined with part and order
     * header data, then adds department name, customer short name and, when enabled, a part image
     * URL.
     */
    public boolean SearchOrdCost() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("oc.CorpNo_", this.getCorpNo());
        f.byField("oh.Final_", true);
        if (headIn.hasValue("CusCode_"))
            f.byField("oh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("oh.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("oc.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("PartCode_"))
            f.byLink(new String[]{"oc.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("PartCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("oh.ManageNo_", headIn.getString("ManageNo_"));
        // Only TBDate_From switches the date filter on; TBDate_To is read with it, so a lone To
        // value is ignored.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("oh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select oc.CorpNo_,oc.OrdNo_,oc.OrdIt_,oc.PartCode_,oc.MatAmount_,");
        f.add("oc.LabAmount_,oc.MakeAmount_,oc.CostUP_,oc.CostAmount_,oc.SaleUP_,");
        f.add("oc.SaleAmount_,oc.ProfitRate_,oc.ProfitAmount_,oc.Remark_,oc.Num_,");
        f.add("oc.StdAmount_,pi.Desc_,pi.Spec_,oh.CusCode_,oh.DeptCode_,oh.TBDate_,oh.ManageNo_");
        f.add("from %s oc", "OrdCost");
        f.add("inner join %s pi on oc.CorpNo_=pi.CorpNo_ and oc.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s oh on oc.CorpNo_=oh.CorpNo_ and oc.OrdNo_=oh.TBNo_", "OrdH");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            // Part codes are de-duplicated so the image lookup is built once for all distinct
            // parts in the result.
            List<String> partCodes = dataOut.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        // The cursor is rewound after the records were streamed, so the loop visits every appended
        // row from the start.
        dataOut.first();
        while (dataOut.fetch()) {
            // Names are read through batch caches, and getOrDefault returns a fallback when a
            // department or customer code is not found.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_,
                    dataOut.getString("CusCode_")));
            // partImage is only created when showPartImage is true, so this guard must stay in
            // step with the one above.
            if (showPartImage) {
                dataOut.setValue("ImgUrl_", partImage.getPartImage(dataOut.getString("PartCode_")));
            }
        }
        return true;
    }

    public boolean DownloadOrdCost() {
        DataRow headIn = this.dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("OrdNo_", ordNo);
        f.byField("OrdIt_", ordIt);
        f.add("select * from %s", "OrdCost");
        // OrdNo_ and OrdIt_ should identify a single cost line; at most one row is read and its
        // values become the output head.
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        // An empty result means no cost line exists for this order and line number, so the call
        // fails with that message.
        if (cdsTmp.eof())
            return this.fail(String.format("单号为 %s 单序为 %d 的单不存在！", ordNo, ordIt));
        this.dataOut().head().copyValues(cdsTmp.current());
        return true;
    }

    /**
     * Lists order lines that still have a quantity to make, with header, part, stock and
     * outsourcing figures, plus per-line date, department and scrap values for rows that have an
     * order number.
     */
    public boolean SearchProPeocessOld() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        // The ManageNo_ filter also limits results to finalized MK orders, so the order type and
        // Final_ conditions apply only when a manage number is given.
        if (headIn.hasValue("ManageNo_")) {
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.Final_", true);
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        // Lines with nothing to make are never returned.
        f1.byParam("b.MakeNum_<>0");
        if (headIn.hasValue("TBNo_"))
            f1.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("OutDate_From"))
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        if (headIn.hasValue("CusCode_"))
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("DeptCode_"))
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            // A SearchText_ that stringAsList turns into a non-empty list is matched exactly
            // against part codes; otherwise the raw text is matched loosely across code,
            // description, spec, both remarks and manage number.
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f1.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_"},
                        headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Status_")) {
            // Any Status_ above -2 filters on that exact status; -2 or lower instead keeps every
            // order whose status is above -1.
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }
        if (headIn.hasValue("MaxRecord_")) {
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("MKFinish_")) {
            f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }
        if (headIn.hasValue("Class1_")) {
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        f1.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,b.MakeNum_ as Num_,h.TBDate_,h.ManageNo_,");
        f1.add("h.CusCode_,h.Remark_ as RemarkH_,b.Remark_,b.MKFinish_,h.MakeDate_,pi.OutUP_,h.DeptCode_,b.OutNum_,");
        f1.add("(b.MakeNum_-b.InNum_) as NotFNum,b.PlanNum_,b.InNum_ as ADNum_,b.CusPurNo_,b.CusPurIt_,h.OutDate_,");
        f1.add("b.Finish_");
        f1.add("from %s b", "OrdB");
        f1.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f1.open();

        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        MysqlQuery cdsTmp = f1.dataSet();
        while (cdsTmp.fetch()) {
            DataRow item = this.dataOut().append().current();
            item.copyValues(cdsTmp.current());
            item.setValue("CusName_", cusList.getOrDefault(
                    CusInfoEntity::getShortName_,
                    cdsTmp.getString("CusCode_")));
            // Stock is looked up once per output row, so a part that appears on several lines is
            // queried again for each.
            item.setValue("Stock_", GetStockTotal.getStockNum(
                    this,
                    this.getCorpNo(),
                    cdsTmp.getString("PartCode_")));
            // OutUPAmount is the outsource unit price times the quantity not yet received, e.g.
            // OutUP_ 2.5 with MakeNum_ 10 and InNum_ 4 gives 2.5 * 6 = 15.
            item.setValue("OutUPAmount", cdsTmp.getDouble("OutUP_") * cdsTmp.getDouble("NotFNum"));
            // Rows with an empty TBNo_ are still output but get no BADate_, DeptCode_ override,
            // DeptName_ or SrcapNum_, so those fields stay unset for them.
            if (!"".equals(cdsTmp.getString("TBNo_"))) {
                item.setValue("BADate_", this.getBADate(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_")));
                // DeptCode_ is replaced with the result of getDept, which is given the header
                // department as a fallback, so DeptName_ below must be looked up only after this
                // write.
                item.setValue("DeptCode_", this.getDept(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_"), cdsTmp.getString("DeptCode_")));
                // reads the department code just written to the output row
                String deptName = deptList.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
                item.setValue("DeptName_", deptName);
                item.setValue("SrcapNum_", this.getTSrcapNum(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_")));
            }
        }
        return true;
    }
}

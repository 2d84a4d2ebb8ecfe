package site.obvoro.manufacture.ba.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
@Description("领料单")
@LastModified(main = "王五", name = "王五", date = "2024-04-24")
public class TAppTranBA extends CustomService {


    public boolean getDetailSumData1() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String BANo = headIn.getString("TBNo_");
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        cdsTmp.add("from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranC2H", getCorpNo(), BANo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
        }
        double TotalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
        cdsTmp.add("b.Unit_,b.Remark_,b.CWCode_,sum(b.Num_) as Num_,p.InUP_");
        cdsTmp.add("from %s b", "TranC2B");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", getCorpNo(), BANo);
        cdsTmp.add("group by b.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_");
        cdsTmp.add("having sum(b.Num_)<>0");
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        cdsTmp.first();
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_", "Remark_", "InUP_"});
            cdsTranB.setValue("It", cdsTranB.recNo());
            cdsTranB.setValue("WHCode", cdsTranH.getString("WHCode_"));
            if (app.getShowInUP() == TUserUPControl.upHide) {
                cdsTranB.setValue("InUP_", 0).setValue("OriAmount_", 0);
            }

            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("InUP_")); //原币金额
            if("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "224026".equals(this.getCorpNo())) {// 指定帐套截取料号后段显示
                cdsTranB.setValue("PartCode",Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }
            cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_")));
            TotalNum += cdsTmp.getDouble("Num_");
            cdsTranB.setValue("NumAndUnit_", String.format("%s %s", cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit_")));
            cdsTranB.post();
            cdsTmp.next();
        }
        cdsTranH.setValue("TNum", TotalNum);
        return true;
    }

    public boolean getDetailData2() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        TVirtualProduct vp = new TVirtualProduct();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        String BCNo = headIn.getString("TBNo_");
        String FTableFlag = headIn.getString("Table_");

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,c.Contact_,c.Address_,c.Mobile_,c.Tel1_");
        cdsTmp.add("from %s h", quoteTableName(FTableFlag + "H"));
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), BCNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsTmp.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
            if (!"".equals(cdsTmp.getString("Tel1_")))
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel1_"));
            else
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Mobile_"));

            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));

            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.SpareNum_,pi.UPControl_,");
        cdsTmp.add("pi.Brand_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,B.CWCode_ as WHCode_");
        cdsTmp.add("from %s b", quoteTableName(FTableFlag + "B"));
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' ", getCorpNo(), BCNo);
        cdsTmp.add("order by pi.CWCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_");
        cdsTmp.open();

        cdsTranB.appendDataSet(cdsTmp);
        while (cdsTranB.fetch()) {
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
        }
        //132009；若为虚拟商品，则排除此商品
        if (this.getCorpNo().equals("132009")) {
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (vp.IsVirtual(cdsTranB.getString("PartCode_"))) {
                    cdsTranB.delete();
                } else {
                    cdsTranB.next();
                }
            }
            cdsTranB.first();
        }
        return true;
    }

    public boolean getPartCodeReplace() throws DataValidateException, PartNotFindException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String PartCode = headIn.getString("PartCode_");
        String Model = getPartCodeToModel(PartCode);
        DataValidateException.stopRun(String.format("商品 %s 没有替用商品！", PartCode), "".equals(Model));

        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        f.byField("pi.ModelCode_", Model);
        f.byParam(String.format("pi.Code_<>'%s'", Utils.safeString(PartCode)));

        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));

        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_");
        f.add(",pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.ListUP_ as OriUP_,pi.SupCode_,");
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_");

        if (headIn.hasValue("CWCode_"))
            f.add(",wh.Stock_");
        else
            f.add(",ps.Stock_");

        f.add("from %s pi", "PartInfo");

        if (headIn.hasValue("CWCode_"))
            f.add("left join %s wh on wh.CorpNo_=N'%s' and wh.YM_=N'%s' and wh.PartCode_=pi.Code_ and wh.CWCode_=N'%s'",
                    "StockNum", getCorpNo(), new Datetime().getYearMonth(), headIn.getString("CWCode_"));
        else
            f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_ ", "PartStock");

        f.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),"
                + "convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            this.dataOut().append();
            this.dataOut().setValue("Brand_", cdsTmp.getString("Brand_"));
            this.dataOut().setValue("Class1_", cdsTmp.getString("Class1_"));
            this.dataOut().setValue("Class2_", cdsTmp.getString("Class2_"));
            this.dataOut().setValue("Class3_", cdsTmp.getString("Class3_"));
            this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            this.dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            this.dataOut().setValue("Discount_", 1);
            this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            this.dataOut().setValue("Stock_", cdsTmp.getDouble("Stock_"));
            cdsTmp.next();
        }
        return true;
    }

    public String getPartCodeToModel(String partCode) throws PartNotFindException {
        String value = "";
        var item = EntityQuery.findOne(this,PartinfoEntity.class,partCode).orElse(null);
        if (item != null)
            value = item.getModelCode_();
        return value;
    }

    /**
     * 自动插入BOM所指定的材料列表
     */
    public boolean searchPartBOMDetail() throws DataValidateException, ServiceExecuteException, DataQueryException {
        DataRow headIn = this.dataIn().head();

        String workNo = headIn.getString("WKNo_");
        DataValidateException.stopRun("派工单号为空，无法获取BOM材料明细！", "".equals(workNo));

        //1.1 通过派工单查出派工单信息
        MysqlQuery dsPlan = new MysqlQuery(this);
        dsPlan.add("select * from %s", "WorkPlan");
        dsPlan.add("where CorpNo_='%s' ", getCorpNo());
        dsPlan.add("and TBNo_='%s'", workNo);
        dsPlan.open();
        DataValidateException.stopRun("没有找到派工单号：" + workNo, dsPlan.eof());
        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        double workNum = dsPlan.getDouble("Num_");//生产数量

        //1.2 通过订单推算是否有用料表
        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.add("where CorpNo_='%s' and OrdNo_='%s' ", getCorpNo(), ordNo);
        dsMake.open();

        //1.3 通过派工单信息查出订单信息
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("b.TBNo_", ordNo);
        f.byField("b.It_", ordIt);
        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = f.open();//查出上面两个表中有数据的来

        if (dsOrdB.eof()) {
            throw new DataQueryException(String.format("没有找到指定的订单号: %s-%s", ordNo, ordIt));
        }
        if (dsOrdB.size() > 1) {
            throw new DataValidateException(String.format("订单%s序号%s重复！", ordNo, ordIt));
        }
        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");

        // 2. 导出某个产品的BOM
        headIn.setValue("product", dsOrdB.getString("PartCode_"));
        headIn.setValue("makeNum", workNum);
        Optional<String> supCode = ObvoroCommon.checkDBSupCode(this, ordNo, dsOrdB.getString("PartCode_"));
        String cusCode = supCode.isEmpty() ? dsOrdB.getString("CusCode_") : supCode.get();
        headIn.setValue("cusCode",  cusCode); // 获取送货订单的供应商信息

        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, headIn).getDataOutElseThrow();
        if (dsDetail.size() == 0 && headIn.hasValue("Class1_")) {
            throw new DataValidateException(String.format("此产品【%s】BOM表不存在该类别材料！", descSpec));
        } else if (dsDetail.size() == 0 && !"184022".equals(this.getCorpNo())) {
            throw new DataValidateException(String.format("此产品【%s】BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！", descSpec));
        } else if (dsDetail.size() == 0 && "184022".equals(this.getCorpNo())) {
            dsDetail = this.getMakelistB(ordNo);
            if (dsDetail.size() == 0)
                throw new DataValidateException(String.format("单号 %s 产品 【%s】 不存在订单用料表，不允许自动生成领料单草稿单！", ordNo, descSpec));
        }

        if (!dsMake.eof()) {
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_"))) {
                    dsDetail.setValue("TakeNum_", dsMake.getDouble("TakeNum_"));
                    dsDetail.setValue("NeedNum_", dsMake.getDouble("NeedNum_"));
                    dsDetail.setValue("DiffNum", dsMake.getDouble("NeedNum_") - dsMake.getDouble("TakeNum_"));
                }
            }
        }

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dsDetail.first();
        while (dsDetail.fetch()) {
            dsDetail.setValue("CusCode_", dsOrdB.getString("CusCode_"));
            dsDetail.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_")));
            dsDetail.setValue("TBNo_", ordNo);
            if (!"".equals(dsDetail.getString("ProcCode_"))) {
                dsDetail.setValue("ProcName", getProcName(dsDetail.getString("ProcCode_")));
            }
        }
        this.dataOut().appendDataSet(dsDetail);
        return true;
    }

    private static String quoteTableName(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    // 若没有 bom 则读取 订单用料表 makelistB
    private DataSet getMakelistB(String ordNo) {
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ml.*,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_ from %s ml", "MakeListB");
        ds.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        ds.add("where ml.CorpNo_='%s' and ml.OrdNo_='%s'", getCorpNo(), ordNo);
        ds.open();
        while (ds.fetch()) {
            dataSet.append();
            dataSet.setValue("PartCode_", ds.getString("PartCode_"));
            dataSet.setValue("Desc_", ds.getString("Desc_"));
            dataSet.setValue("Spec_", ds.getString("Spec_"));
            dataSet.setValue("Unit_", ds.getString("Unit_"));
            dataSet.setValue("OriUP_", ds.getDouble("InUP_"));
            dataSet.setValue("Num_", ds.getDouble("NeedNum_"));
        }
        return dataSet;
    }

}

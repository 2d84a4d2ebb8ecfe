package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIUrl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.admin.options.user.OPDefaultTakeDept;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UISheetUrl;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "张明", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {

    public interface TFrmBOMDayProduce_executeImpl extends PluginsImpl {
        void execute_attachFooter(UIFooter footer, boolean showCustomDocumentCard);
    }

    public interface TFrmBOMDayProduce_modifyImpl extends PluginsImpl {
        // 自定义的页脚处理
        void modify_attachFooter(CustomModifyDocument page, UIFooter footer, DataRow head);

        // 地址栏附加的链接
        void modify_attachUrl(IHandle handle, UISheetUrl urlBar, DataSet dsOP);

        // 数据头追加显示字段
        void modify_attachHead(UIFormHorizontal h, StringField it);

        // 日生产明细表追加显示的列
        Collection<? extends AbstractField> modify_attachGrid(IForm form, DataGrid gridDetail);
    }


    public interface TFrmBOMDayProduce_prodayDetailImpl extends PluginsImpl {
        //分箱明细查询页面追加的查询框内容
        void prodayDetail_attachSearch(IForm form, UIFormSearch search);

        //分箱明细表追加显示的列
        List<AbstractField> prodayDetail_attachGrid(DataGrid Grid, int columns);

        //在列表显示手机号
        void prodayDetail_cusPhoneField(List<AbstractField> fields);
    }

    public interface TFrmBOMDayProduct_appendStep1Impl extends PluginsImpl {
        String appendStep1_getRedirectPage(String reCustom);
    }

    public interface TFrmBOMDayProduce_appendToOPImpl extends PluginsImpl {
        ServiceSign appendToOP_getService(ServiceSign service);
    }

    public interface TFrmBOMDayProcuce_checkImpl extends PluginsImpl {
    }

    public interface TFrmBOMDayProduce_scanQrcodeImpl extends PluginsImpl {
        default String scanQrcode_checkWPNo(IHandle handle, String wpNoAdv) throws DataException {
            return wpNoAdv;
        }

        default void scanQrcode_attachField(IHandle handle, DataSet dsOP) {
        }
    }

    /**
     * @return 扫码后的逻辑
     */
    public IPage scanQrcode() {
        try (MemoryBuffer bufferM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
             MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this);) {
            //获取请求参数
            String tbNo = getRequest().getParameter("tbNo");
            String wpNo = getRequest().getParameter("wpNo");
            String deptCode = getRequest().getParameter("deptCode");
            String takeDept = getRequest().getParameter("takeDept");
            String procCode = getRequest().getParameter("procCode");

            // 从二维码获取派工单号与报工部门
            String barcode = getRequest().getParameter("barcode");
            String onlyWpNo = getRequest().getParameter("onlyWpNo");
            if (!Utils.isEmpty(barcode)) {
                String[] prgArray = barcode.split("_");
                // A barcode with no "_" is taken as a dispatch number only when onlyWpNo is
                // present. In that case prgArray[0] is the whole barcode, and prgArray[1] is never
                // read. For example, "WP001_D01" gives dispatch WP001 and department D01.
                if (prgArray.length > 1 || !Utils.isEmpty(onlyWpNo)) {
                    wpNo = prgArray[0];

                    // Numbers starting with MK or OD are not added here. They go to the import
                    // page, with a search window of the last six months up to today.
                    if (wpNo.startsWith(TBType.MK.name()) || wpNo.startsWith(TBType.OD.name())) {
                        FastDate curDate = new FastDate();
                        Datetime beginDate = curDate.inc(Datetime.DateType.Month, -6);

                        procCode = BAOPDefaultProcCode.value(this);

                        UIUrl ui = new UIUrl()
                                .setSite("TFrmBOMDayProduce.importWP")
                                .putParam("TBDate_From", beginDate.toString())
                                .putParam("TBDate_To", curDate.toString())
                                .putParam("TBNo_", wpNo)
                                .putParam("redirectPage", "TFrmBOMDayProduce.modify");
                        // The process code and name are sent only when the user's default process
                        // code exists as a BOM process. Otherwise the import page opens without a
                        // preset process.
                        var procOpt = EntityQuery.findOne(this, BomProcessEntity.class, procCode);
                        if (procOpt.isPresent()) {
                            ui.putParam("ProcCode_", procCode)
                                    .putParam("ProcName_", procOpt.get().getName_());
                        }
                        return new RedirectPage(this, ui.getHref());
                    }

                    if (Utils.isEmpty(wpNo)) {
                        buffer.setValue("msg", "派工单号为空，请核查！");
                        return new RedirectPage(this, "TFrmBOMDayProduce");
                    }

                    // The scanned path always replaces the request's takeDept and procCode with
                    // the user's defaults. This happens before any report is created, so the new
                    // header below uses them.
                    takeDept = OPDefaultTakeDept.value(this);
                    procCode = BAOPDefaultProcCode.value(this);
                    if (!Utils.isEmpty(onlyWpNo)) {
                        // In the onlyWpNo case the reporting department equals the default take
                        // department. That department is not checked against DeptEntity here.
                        deptCode = takeDept;
                    } else {
                        deptCode = prgArray[1];
                        // Only a department read from the barcode is checked for existence.
                        EntityOne<DeptEntity> deptOpt = EntityOne.open(this, DeptEntity.class, deptCode);
                        if (deptOpt.isEmpty()) {
                            buffer.setValue("msg", "报工部门不存在，请核查！");
                            return new RedirectPage(this, "TFrmBOMDayProduce");
                        }
                    }
                }
            }

            // With no tbNo, a new OP report is created first, so the scanned line always has a
            // report to go into. Later errors then redirect to that report, not to the list.
            if (Utils.isEmpty(tbNo)) {
                if (Utils.isEmpty(deptCode)) {
                    buffer.setValue("msg", "报工部门不允许为空！");
                    return new RedirectPage(this, "TFrmBOMDayProduce");
                }

                //连接数据库添加记录
                DataRow headIn = obj.dataSet.head();
                headIn.setValue("TB_", TBType.OP.name());
                headIn.setValue("CorpNo_", getCorpNo());
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("Status_", 0);
                headIn.setValue("Final_", false);
                headIn.setValue("PlanNum_", 0);
                headIn.setValue("WorkNum_", 0);
                headIn.setValue("PrintTimes_", 0);
                headIn.setValue("WorkTime_", 0);
                headIn.setValue("TAmount_", 0);
                headIn.setValue("WHCode_", DefaultCWCode.getString(this));
                headIn.setValue("DeptCode_", deptCode);
                // WorkType_ is 2 by default. It becomes 1 only when a take department is known.
                headIn.setValue("WorkType_", 2);
                if (!Utils.isEmpty(takeDept)) {
                    headIn.setValue("TakeDept_", takeDept);
                    headIn.setValue("WorkType_", 1);
                }

                // 新增失败时提示错误信息
                if (!obj.append()) {
                    buffer.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmBOMDayProduce");
                }
                // The number is read back after append(), because the new report's TBNo_ is only
                // known once the append has run.
                tbNo = obj.dataSet.head().getString("TBNo_");
            }

            List<TFrmBOMDayProduce_scanQrcodeImpl> impls = PluginsFactory.getPluginsList(this,
                    TFrmBOMDayProduce_scanQrcodeImpl.class);

            DataSet dataWP;
            try {
                // Each plugin may rewrite the dispatch number in turn, and the next plugin gets
                // the previous result. An exception from a plugin or from the download is shown on
                // the report page instead of escaping.
                for (var impl : impls) {
                    wpNo = impl.scanQrcode_checkWPNo(this, wpNo);
                }
                dataWP = ManufactureServices.TAppMakePlan.download
                        .callLocal(this, DataRow.of("TBNo_", wpNo))
                        .getDataOutElseThrow();
            } catch (Exception e) {
                bufferM.setValue("msg", e.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }
            // An empty result is not an error from the service, so it needs its own message.
            if (dataWP.eof()) {
                bufferM.setValue("msg", String.format("没有找到派工单 %s 对应的记录，请检查此派工单是否已被删除", wpNo));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            // The department is re-read from the stored report. A report opened by tbNo may differ
            // from the request's deptCode.
            DataSet dsOP = obj.open(tbNo);
            deptCode = dsOP.head().getString("DeptCode_");

            var ordNo = dataWP.getString("OrdNo_");
            var ordIt = dataWP.getInt("OrdIt_");

            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", ordNo);
            headIn.setValue("It_", ordIt);
            headIn.setValue("ProcCode_", procCode);
            headIn.setValue("DeptCode_", deptCode);
            var service = ManufactureServices.TAppODToTB.SearchODToOP;
            DataSet data;
            try {
                data = service.callLocal(this, headIn).getDataOutElseThrow();
            } catch (ServiceExecuteException e) {
                bufferM.setValue("msg", e.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            if (data.eof()) {
                bufferM.setValue("msg", "派工单BOM制程清单中不存在当前制程");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            // Each order number, order line and process combination may appear only once per
            // report. A repeated scan of the same code is refused before anything is appended.
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
                bufferM.setValue("msg",
                        String.format("%s 单序 %s 制程 %s 已经存在，请扫描其它二维码！", ordNo, ordIt, procCode));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            // The two arrays are matched by position: source TBNo_/It_ fill OrdNo_/OrdIt_. Both
            // arrays must stay the same length and order.
            String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            dsOP.append();
            dsOP.copyRecord(data.current(), sourceFields, targetFields);

            dsOP.setValue("CorpNo_", getCorpNo());
            dsOP.setValue("TBNo_", tbNo);
            dsOP.setValue("TB_", TBType.OP.name());
            // The line number comes from the record position after append(). The first appended
            // line gets It_ = 1.
            dsOP.setValue("It_", dsOP.recNo());
            dsOP.setValue("Final_", false);
            dsOP.setValue("Num_", 0);
            dsOP.setValue("SrcapNum_", 0);
            // A null price is set to 0, so the Amount_ product below is numeric.
            if (dsOP.isNull("OriUP_")) {
                dsOP.setValue("OriUP_", 0);
            }
            // Num_ was just set to 0, so OutNum_ starts at 0 unless the account-set rule below
            // overrides it.
            dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
            // 指定帐套报工默认为上报数量
            if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
                // For these account sets OutNum_ takes MakeNum_ from the order-to-OP search
                // result. The head is also flagged CheckToBA.
                dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
                dsOP.head().setValue("CheckToBA", true);
            }
            // Amount_ is computed after OutNum_ is final. For example, price 2.5 × OutNum_ 40 =
            // 100, or 0 when OutNum_ stays 0.
            dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
            // A zero rate is replaced by 1 before it is used as a divisor, which avoids dividing
            // by zero in Num1_.
            if (dsOP.getDouble("Rate1_") == 0) {
                dsOP.setValue("Rate1_", 1);
            }
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
            dsOP.setValue("Num2_", data.getDouble("Num2_"));
            dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
            dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
            dsOP.setValue("Technician_", data.getString("Technician_"));
            dsOP.setValue("WPNo_", wpNo);
            // Remark_ copied from the BOM row is overwritten with the dispatch number.
            dsOP.setValue("Remark_", wpNo);

            // 由插件追加明细字段
            impls.forEach(item -> item.scanQrcode_attachField(this, dsOP));

            //保存单据
            if (!obj.modify()) {
                bufferM.setValue("msg", obj.getMessage());
            } else {
                bufferM.setValue("msg", "扫描添加完成！");
            }
            //重定向页面
            return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);

        }
    }

    /**
     * @return 通过批号查询日生产成品
     */
    public IPage selectProdayDetail() {
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce");
             MemoryBuffer bufferModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");) {
            String barcode = getRequest().getParameter("barcode");
            if (Utils.isEmpty(barcode)) {
                buffer.setValue("msg", "批号为空，请检查二维码是否正确，或重新扫描");
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            // The lot number is sent as LotNo_. The report number and status found for it are
            // passed to the detail page through the modify buffer, not through the URL.
            ServiceSign callLocal=ManufactureServices.TAppODToTB.selectProdayDetail.callLocal(this,DataRow.of("LotNo_",barcode));
            if(callLocal.isFail()) {
                buffer.setValue("msg", callLocal.dataOut().message());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            bufferModify.setValue("tbNo",callLocal.dataOut().getString("TBNo_"));
            bufferModify.setValue("status",callLocal.dataOut().getString("Status_"));
            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(),
                     "TFrmBOMDayProduce.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo);
            // Only status "0" (not yet confirmed) is checked. Drafts print only when report
            // security is off and the OP draft-print option allows it.
            if ("0".equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                } else {
                    LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.OP.name());
                    // A failure of the option service blocks printing, the same way a refusal
                    // does.
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }

            // 记录打印类型类名与链接地址
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }

            // Everything the print page needs is handed over through the FrmSendPrint user buffer.
            // The final redirect carries no parameters.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.OP.name());
            buff.setValue("tableName", "ProDayH");
            buff.setValue("lastUrl", url);
            //标签打印时查询出打印的内容
            if ("TRptTranOPDetail".equals(printClassName)) {
                if (!"true".equals(getRequest().getParameter("label"))) {
                    String[] checkBox = getRequest().getParameterValues("checkBoxName");
                    // At least one row must be checked. This also guarantees the trailing-comma
                    // trim below never runs on an empty builder.
                    if (checkBox == null || checkBox.length == 0) {
                        buff1.setValue("msg", "请先勾选需要打印的明细");
                        return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
                    }
                    StringBuilder uids = new StringBuilder();
                    for (String uid : checkBox) {
                        uids.append(uid).append(",");
                    }
                    // The last comma is dropped. For example, checked a and b give "a,b".
                    buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
                } else {
                    ServiceSign svr = ManufactureServices.TAppODToTB.searchProdayDetail
                            .callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        buff1.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
                    }
                    DataSet dataOut = svr.dataOut();
                    // This empty check keeps the substring trim from running on an empty builder,
                    // where length - 1 would be -1.
                    if (dataOut.eof()) {
                        buff1.setValue("msg", "分箱数据为空，打印失败，请核查！");
                        return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
                    }
                    StringBuilder uids = new StringBuilder();
                    while (dataOut.fetch()) {
                        uids.append(dataOut.getString("UID_")).append(",");
                    }
                    buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
                }
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name itself is used as a key with an empty value.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

}

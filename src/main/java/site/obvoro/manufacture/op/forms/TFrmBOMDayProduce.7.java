package site.obvoro.manufacture.op.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {

    public record Proc(String code, String name) {}

    public IPage importFromDept() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.addLeftMenu(String.format("%s.modify", TFrmBOMDayProduce.class.getSimpleName()), "修改生产报工单");
        header.setPageTitle("从上部门导入");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", String.format("javascript:shop_addTBNo(getParams('%s', '%s', '%s'))",
                TBType.OD.name(), TBType.OP.name(), "chkPartCode"));

        // 操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选中上一个部门报工的产品明细加入报工单，报工部门与制程查询条件必须选择！");

        // 显示内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.importFromDept");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            // The department is read from the modify page's buffer, so the search defaults to the
            // department of the sheet being edited.
            String deptCode = jspPage.getValue(modifyBuff, "deptCode");
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // The search buffer is kept for one day: 60 * 60 * 24 = 86400 seconds.
            buff.setExpires(60 * 60 * 24L);
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // 默认查询最近7天
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            dataIn.setValue("TBDate_To", new FastDate());
            search.action("TFrmBOMDayProduce.importFromDept").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_importFromDept_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_importFromDept_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_")
                    .title("请输入商品搜索"));
            search.addBlock(formStyle.getDateRange("报工日期", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true));
            // For this one user, the department cannot be changed. It is shown read-only, and the
            // code travels in a hidden field.
            if (!"18402016".equals(getUserCode())) {
                search.addBlock(formStyle.getCodeName("报工部门", "DeptCode_", "showDepartmentDialog")
                        .placeholder("请点击获取部门"));
            } else {// 个性化需求：报工部门只读
                search.addBlock(formStyle.getString("报工部门", "DeptCode__name").readonly(true));
                search.addBlock(formStyle.getHiddenField("报工部门_", "DeptCode_"));
            }
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("DeptCode__name", deptName);
            // The department is also written into the search buffer so that it stays after paging
            // and resubmits.
            search.buffer().setValue("DeptCode_", deptCode);
            search.buffer().setValue("DeptCode__name", deptName);
            search.addBlock(formStyle.getString("订单单号", "OrdNo_")).display(display);
            search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_", "showBOMProcessDialogDialog")
                    .field("ProcCode_,ProcName_")
                    .placeholder("请点击获取制程")).display(0);
            // The process defaults from getProcCode() and is kept in a hidden block (display 0).
            Proc proc = this.getProcCode();
            dataIn.setValue("ProcCode_", proc.code());
            dataIn.setValue("ProcName_", proc.name());

            search.addBlock(formStyle.getString("管理编号", "ManageNo_").autofocus(true));
            search.addBlock(formStyle.getBoolean("只查未完成单据", "MKFinish_")).display(display);
            search.loadConfig(this);
            boolean button = search.readAll(getRequest(), "submit");
            // The query runs only on submit or when paging. The first visit shows just the search
            // form.
            if (button || getRequest().getParameter("pageno") != null) {
                ServiceSign svr = ManufactureServices.TAppODToTB.searchLastDept.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 显示表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, "选择", 2)
                        .setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    String ordNo = record.getString("OrdNo_");
                    String it = record.getString("OrdIt_");
                    // The checkbox value joins the order, item, process and department with
                    // backticks. importLastDept splits it in this same order.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>",
                            ordNo, it, record.getString("ProcCode_"), svr.dataIn().head().getString("DeptCode_"));
                });
                ItField itField = new ItField(grid);
                TBLinkField tbNo = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
                if ("18402016".equals(getUserCode())) {// 显示订单单号+订单序号
                    tbNo.createText((record, html) -> html.println(record.getString("OrdNo_") + "-" + record.getString("OrdIt_")));
                }
                DateField tbDate = new DateField(grid, "订单日期", "TBDate_");
                DescSpecField partCode = new DescSpecField(grid, "品名规格", "PartCode_");
                partCode.setShortName("");
                StringField unit = new StringField(grid, "单位", "Unit_", 3);
                StringField procName = new StringField(grid, "制程", "ProcName_", 5);
                DoubleField makeNum = new DoubleField(grid, "生产数量", "MakeNum_", 4);
                DoubleField inNum = new DoubleField(grid, "转入数量", "InNum_", 4);
                DoubleField outNum = new DoubleField(grid, "转出数量", "OutNum_", 4);
                DoubleField procUP = new DoubleField(grid, "加工单价", "ProcUP_", 4);
                // 第二行显示备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                // The remark cell spans every master column except the leading blank one.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                if (getClient().isPhone()) {
                    grid.addLine()
                            .addItem(select, itField, partCode);
                    grid.addLine()
                            .addItem(tbNo, tbDate).setTable(true);
                    grid.addLine()
                            .addItem(unit, procName).setTable(true);
                    grid.addLine()
                            .addItem(inNum, outNum).setTable(true);
                    grid.addLine()
                            .addItem(makeNum, procUP).setTable(true);
                } else {
                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
            }
        }
        return jspPage;
    }

    /**
     * 将选中的上部门报工明细导入当前报工单，以JSON返回结果
     */
    public void importLastDept() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            //  接收单据编号
            String tbNo = jspPage.getValue(buff, "tbNo");
            StringBuilder msg = new StringBuilder();
            DataSet dsOP = obj.open(tbNo);
            String[] products = getRequest().getParameterValues("products");
            // 两部分的属性名称
            String[] sourceFields = {"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "ProcUP_", "Rate1_", "Remark_"};
            String[] targetFields = {"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            // The browser sends no "products" parameter when nothing is checked. The JSON reply
            // then carries only a message.
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            for (String item : products) {
                // Each value has the form "OrdNo`OrdIt`ProcCode`DeptCode", as built by the
                // checkbox in importFromDept. An item with fewer than four parts throws
                // ArrayIndexOutOfBoundsException here.
                String[] items = item.split("`");
                String ordNo = items[0];//订单单号
                String ordIt = items[1];//订单项次
                String procCode = items[2];//制程编号
                String deptCode = items[3];
                // 判断制程明细是否已经存在
                if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode) && !CorpConfig.enableOPFields(this)) {
                    // 已经存在，不允许再添加
                    msg.append(String.format("%s 单序 %s 制程 %s 已经存在，不允许添加！<br/>", ordNo, ordIt, procCode));
                } else {
                    // 查询上一部门的报工记录
                    DataRow headIn = new DataRow();
                    headIn.setValue("OrdNo_", ordNo)//订单单号
                            .setValue("OrdIt_", ordIt)//商品项次
                            .setValue("ProcCode_", procCode)//本次报工制程
                            .setValue("DeptCode_", deptCode);//本次报工部门
                    // The same service as the search page is queried per item, with the department
                    // and process taken from the checkbox value. data.current() is read as the
                    // matching row.
                    ServiceSign svr = ManufactureServices.TAppODToTB.searchLastDept.callLocal(this, headIn);
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    DataSet data = svr.dataOut();
                    dsOP.append();
                    // 从查询上部门拉取出数据匹配到当前单据
                    dsOP.copyRecord(data.current(), sourceFields, targetFields);
                    dsOP.setValue("CorpNo_", getCorpNo());
                    dsOP.setValue("TBNo_", tbNo);
                    dsOP.setValue("TB_", TBType.OP.name());
                    // It_ takes the record number of the row just appended, so line numbers follow
                    // append order.
                    dsOP.setValue("It_", dsOP.recNo());
                    dsOP.setValue("Final_", false);
                    dsOP.setValue("Num_", 0);//入账数量
                    dsOP.setValue("SrcapNum_", 0);
                    if (dsOP.isNull("ProcCode_")) dsOP.setValue("ProcCode_", "");
                    if (dsOP.isNull("OriUP_")) dsOP.setValue("OriUP_", 0);
                    // 转出数量默认取入账数量
                    dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));//转出数量
                    // For these two corporations, both the transfer-out and booked quantities
                    // default to the last department's production quantity.
                    if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
                        dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
                        dsOP.setValue("Num_", data.getDouble("MakeNum_"));
                    }
                    // 金额 = 单价 * 转出数量
                    dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
                    // A zero rate is replaced with 1 before the division below, so Num1_ never
                    // divides by zero.
                    if (dsOP.getDouble("Rate1_") == 0) {
                        // 默认换算比率为1
                        dsOP.setValue("Rate1_", 1);
                    }
                    // Priced quantity = booked quantity / rate. For example, Num_ 120 with Rate1_
                    // 12 gives 10.
                    dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_")); //计价数量
                    // 个性化需求：记录原生产报工单编号OPNo_和项次OPIt_
                    if ("18402016".equals(getUserCode())) {
                        dsOP.setValue("OPNo_", data.getString("TBNo_"));
                        dsOP.setValue("OPIt_", data.getInt("It_"));
                    }
                    // 带入上一部门记录中的额外信息
                    dsOP.setValue("Num2_", data.getDouble("Num2_"));//合格数量
                    dsOP.setValue("MachineNo_", data.getString("MachineNo_"));//机台号
                    dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));//跟线人员
                    dsOP.setValue("Technician_", data.getString("Technician_"));//修机技术员
                }
            }
            // All appended rows are saved together after the loop. If the save fails, no success
            // message is written and the cart count is not updated.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            // Per-item "already exists" messages are kept and prefixed to the success text, so a
            // partly successful import still reports what was skipped.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg + "添加成功！");
            } else {
                map.put("msg", "添加成功！");
            }
            // The cart count for this sheet is set to the full number of lines in the sheet, not
            // just the lines added now.
            Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
            map.put("num", dsOP.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    public IPage scanBarcode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.addLeftMenu(String.format("%s.modify", TFrmBOMDayProduce.class.getSimpleName()), "修改生产报工单");
        header.setPageTitle("条码扫描");
        // 操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("通过条码扫描添加报工产品");
        // 显示窗体
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.scanBarcode")) {
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");
            // js的辅助数
            String num = jspPage.getValue(buff, "num");
            // The value is JSON-encoded so that it is inserted into the script as a quoted,
            // escaped string literal.
            String numLiteral = new Gson().toJson(num);
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_main(%s);", numLiteral);
                html.println("clearNearHidden();");
            });
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmBOMDayProduce.scanGoods");
            form.setId("form1");
            // 制程名称
            CodeNameField col1 = new CodeNameField(form, "制程名称", "ProcCode_");
            col1.setNameField("ProcName_");
            col1.setDialog("showBOMProcessDialogDialog");
            col1.setReadonly(true).setPlaceholder("请点击选择制程");
            // The process and barcode are refilled from the buffer, so they carry over between
            // scans.
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "ProcCode_"));
            form.current().setValue(col1.getNameField(), jspPage.getValue(buff, "ProcName_"));
            // 条码
            StringField col2 = new StringField(form, "条码", "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));
            // 扫入数量的加减
            StringField col3 = new StringField(form, "入库", "num1");
            col3.setHtmType("radio").setValue("1");
            StringField col4 = new StringField(form, "退回", "num2");
            col4.setHtmType("radio").setValue("-1");
            // 错误信息的提示
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared, so a reload does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 警告的语音
            if (buff.getBoolean("warn")) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            // 成功的语音
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public IPage scanGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.scanBarcode")) {
            // A missing or non-numeric "num" counts as 1. The radio buttons send 1 for stock-in
            // and -1 for return.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode))
                    throw new DataValidateException("条码不允许为空！");
                // 读取制程名称并存入缓存
                jspPage.getValue(buff, "ProcName_");
                String procCode = jspPage.getValue(buff, "ProcCode_");
                if (procCode == null || "".equals(procCode))
                    throw new DataValidateException("制程不允许为空！");
                appendToOP(num, barcode, procCode);
                buff.setValue("msg", "扫描成功！");
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }
        }
        // Every outcome redirects back to the scan page, which shows the buffered message and
        // sound flags.
        return new RedirectPage(this, "TFrmBOMDayProduce.scanBarcode");
    }

}

package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.manufacture.mr.reports.TranMKDetailReport_214011;
import site.obvoro.manufacture.mr.reports.TranMKProcTaskReport_214011;

@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-03")
public class TFrmProProcess extends CustomForm {

    //打印生产明细
    public IPage printMKDetail() throws DocumentException, IOException {
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, new String[]{this.getUserCode(), exportKey})) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
            dataIn.head().setValue("_printMK_", true);
        }

        if (!dataIn.head().hasValue("ManageNo")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
                buff.setValue("msg", "请按管理编号查询后再打印！");
                return new RedirectPage(this, "TFrmProProcess");
            }
        }

        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            dataOut.setSort(new String[]{"Desc_", "Spec_"});
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("RecNo", dataOut.recNo());
            }
            TranMKDetailReport_214011 export = new TranMKDetailReport_214011(getResponse());
            dataOut.head().setValue("ManageNo_", svr.dataIn().head().getString("ManageNo"));
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    //打印派工单
    public IPage printProcTask() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");
            if (tbNos == null) {
                buff.setValue("msg", "请先勾选需要打印的记录！");
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }
            DataSet dataIn = new DataSet();
            for (String item : tbNos) {
                String tbNo = item.split("`")[0].trim();
                String it = item.split("`")[1].trim();
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("It_", it);
            }
            // 调用类获取数据
            ServiceSign svr = ManufactureServices.TAppODToTB.getProcTaskData.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }
            DataSet dataOut = svr.dataOut();
            TranMKProcTaskReport_214011 export = new TranMKProcTaskReport_214011(getResponse());
            export.export(dataOut);
        }
        return null;
    }

    //订单追踪
    public IPage orderTrack() {

        // 创建自定义页面
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页头标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("订单追踪表");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 创建工具栏，并设置提示语
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询订单交期排产追踪");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess.orderTrack")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // 创建默认单据日期范围，默认本月初至今天
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            // 查询设置，分别为action提交地址，buffer缓冲区，dataRow初始值，strict是否为精确查询
            search.action("TFrmProProcess.orderTrack").buffer(buff).dataRow(dataIn)
                    .strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_orderTrack_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_orderTrack_search_pc");
            }
            // 加入查询框
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品查询", "SearchText_").autofocus(true)));
            // 加入查询条件框
            search.addBlock(formStyle.getDateRange("单据日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(0);
            search.addBlock(formStyle.getCodeName("搜索客户", "CusCode_",
                    new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击选择获取客户"))
                    .display(display);
            search.addBlock(formStyle.getDateRange("交期范围", "OutDate_From", "OutDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(new String[]{"showProductClassDialog"})
                    .placeholder("请点击选择大类")
                    .readonly(true))
                    .display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));

            // 加载工具类配置文件并读取所有变量至底层中
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String[] partClass = search.dataRow().getString("partClass").split("->");
            // 重组查询条件生成入参传递至后端
            DataRow headIn = new DataRow();
            //传查询框里的值
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // 调用类获取数据
            ServiceSign svr = ManufactureServices.TAppODToTB.searchODTrack.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 获取返回的数据
            DataSet dataOut = svr.dataOut();
            // 创建列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 设置列表行号列
            ItField it = new ItField(grid);

            //增加订单额外信息
            StringField col1 = new StringField(grid, "订单", "ManageNo_", 5);

            StringField col2 = new StringField(grid, "成品编码", "PartCode_", 5);

            DateField col3 = new DateField(grid, "交期", "OutDate_");

            CusField col4 = new CusField(grid, "客户", "CusCode_", "CusName_");
            col4.setWidth(3);

            DescSpecField col5 = new DescSpecField(grid, "品名规格", "PartCode_");
            col5.setShortName("");

            DoubleField col6 = new DoubleField(grid, "数量", "MakeNum_", 3);
            DoubleField col7 = new DoubleField(grid, "入库", "InNum_", 3);
            DoubleField col8 = new DoubleField(grid, "尾数", "NotFNum", 3);
            DateField col9 = new DateField(grid, "下单", "TBDate_");
            DateField col10 = new DateField(grid, "完成时间", "FinishDate");
            DateField col11 = new DateField(grid, "入库时间", "InDate");

            RadioField col12 = new RadioField(grid, "装配", "MKFinish_", 3);
            col12.add("未完成", "已完成", "已结案")
                    .setAlign("center");

            BooleanField col13 = new BooleanField(grid, "BOM", "HasBOM", 3);
            col13.setBooleanText("是", "否");

            RadioField col14 = new RadioField(grid, "采购", "ToDA_", 4);
            col14.add("待采购", "已采购", "不需采购").setAlign("center");
            col14.createUrl((record, url) -> {
                url.setSite("TFrmPurPlan.modifyPur");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            RadioField col15 = new RadioField(grid, "派工", "ToWK_", 4);
            col15.add("待派工", "已派工", "不需派工").setAlign("center");
            col15.createUrl((record, url) -> {
                url.setSite("TFrmWorkPlan.modifyWork");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            //从dataOut表头的set中获取要展示的部门，再从dataOut中拿到对应值
            List<StringField> cols = new ArrayList<>();
            String str = dataOut.head().getString("set").replace("[", "").replace("]", "");
            String[] set = str.split(",");  //如：[5031`外协] 获取外协
            for (String item : set) {
                if (!Utils.isEmpty(item)) {
                    String[] arr = item.trim().split("`");
                    String deptCode = arr[0];
                    String deptName = arr[1];
                    if (!Utils.isEmpty(deptName)) {
                        StringField col = new StringField(grid, deptName, deptCode, 4);
                        col.setAlign("center").createText((record, html) -> {
                            String manageNo = record.getString("ManageNo_");
                            String filed = manageNo + "`" + deptCode;//字段名为 管理编号`部门代码
                            html.print(record.getString(filed));   //按动态字段名取值
                        });
                        cols.add(col);
                    }
                }
            }

            StringField col16 = new StringField(grid, "采购", "Pur", 3);
            col16.setAlign("center");

            // 手机版本行布局
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col5);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15, col16).setTable(true);
                for (int i = 0; i < cols.size(); i++) {
                    StringField col_0 = cols.get(i);
                    i++;
                    if (i == cols.size())
                        grid.addLine().addItem(col_0).setTable(true);
                    else {
                        StringField col_1 = cols.get(i);
                        grid.addLine().addItem(col_0, col_1).setTable(true);
                    }
                }

            }
        }
        return jspPage;
    }

    //订单追踪-派工进度表
    public IPage searchWorkPlan() {

        // 创建自定义页面
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页头标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("派工进度查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 创建工具栏，并设置提示语
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询派工进度");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess.searchWorkPlan")) {
            // 赋值JS代码
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            // 创建默认单据日期范围，默认本月初至今天
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            // 查询设置，分别为action提交地址，buffer缓冲区，dataRow初始值，strict是否为精确查询
            search.action("TFrmProProcess.searchWorkPlan").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchWorkPlan_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName("生产部门", "DeptCode_", new String[]{"showDepartmentDialog"})));
            // 加入查询条件框
            search.addBlock(formStyle.getDateRange("派工日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // 加入普通框
            search.addBlock(formStyle.getString("管理编号", "ManageNo_").autofocus(true))
                    .display(0);
            search.addBlock(formStyle.getString("品名查询", "Desc_"));
            search.addBlock(formStyle.getString("规格查询", "Spec_"));
            search.addBlock(formStyle.getString("结案状态", "MKFinish_")
                    .toMap("", "全部状态")
                    .toMap("0", "未完成")
                    .toMap("1", "已完成")
                    .toMap("2", "已结案"));
            // 加载工具类配置文件并读取所有变量至底层中
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询条件作为入参传递至后端
            DataRow headIn = search.dataRow();
            // 调用类获取数据
            ServiceSign svr = ManufactureServices.TAppODToTB.searchWorkPlan.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 获取返回的数据
            DataSet dataSet = svr.dataOut();
            // 创建列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            // 设置列表行号列
            ItField it = new ItField(grid);

            //增加订单额外信息
            TBLinkField col1 = new TBLinkField(grid, "生产订单", "OrdNo_", "OrdIt_");

            StringField col2 = new StringField(grid, "管理编号", "ManageNo_", 4);

            DateField col3 = new DateField(grid, "派工时间", "TBDate_");

            StringField col4 = new StringField(grid, "派工单号", "TBNo_", 5);

            DescSpecField col5 = new DescSpecField(grid, "品名规格", "PartCode_");
            col5.setShortName("");

            DoubleField col6 = new DoubleField(grid, "派工数量", "Num_");
            DoubleField col7 = new DoubleField(grid, "退料数量", "BackNum_");
            DoubleField col8 = new DoubleField(grid, "完工数量", "OutNum_");
            DoubleField col9 = new DoubleField(grid, "报废数量", "SrcapNum_");

            DateField col12 = new DateField(grid, "完工日期", "OPDate");

            DateField col10 = new DateField(grid, "交期", "ReceiveDate");
            col10.createText((record5, html) -> {
                //没完工、已过交期、完工数量不超过派工数量80% 的单据标红
                if (record5.getInt("MKFinish_") == 0) {
                    if (new FastDate().subtract(Datetime.DateType.Day, record5.getFastDate("ReceiveDate")) > 0
                            && record5.getDouble("OutNum_") <= (record5.getDouble("Num_") * 0.8))
                        html.println("<span style=\"color:red;padding-right:0em\">%s</span>", record5.getFastDate("ReceiveDate"));
                    else
                        html.print(record5.getFastDate("ReceiveDate").getDate());
                } else {
                    html.print(record5.getFastDate("ReceiveDate").getDate());
                }
            });

            DoubleField col11 = new DoubleField(grid, "逾期天数", "OverDays_");

            // 手机版本行布局
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col5);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }
            // 创建Excel导出按钮工具栏
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // 创建Excel导出按钮
            UrlRecord url1 = section2.addUrl();
            url1.setName("导出Excel");
            url1.setSite("TFrmProProcess.exportWorkPlan");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            // 设置消息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}

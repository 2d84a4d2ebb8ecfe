/*
 * Renders a search page for processing quotation detail lines. It builds a filter form with
 * default values, fills it from the request, calls the local search service with that filter row,
 * and shows the result as stacked blocks on phones or as a grid elsewhere. A per-user memory
 * buffer, keyed by user code and form name, backs the form values and a one-time message. The
 * toolbar export link carries the search call's id and export key to TSchProcDepute.export, which
 * queues an Excel export.
 */
package site.obvoro.manufacture.cd.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope gives each lookup of this bean its own instance, and the permission code gates
 * access to the page.
 */
@Webform(module = "TMake", name = "加工报价查询", group = MenuGroupEnum.日常操作)
@Permission("make.stdcost.other")
@Component
@Scope("prototype")
@LastModified(name = "李华", date = "2023-11-27")
public class TSchProcDepute extends CustomForm {

    /**
     * A failed search returns the page with only the header, script and form, plus the service
     * message; no grid, toolbar or buffered message is added.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProcDepute", "加工报价单");
        header.setPageTitle("加工报价查询");

        // The buffer is closed by try-with-resources when the method leaves the block, including
        // on the early return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProcDepute");) {
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // Defaults are used for fields the request does not supply: both dates are today,
            // Status_ is "-2" and at most 500 records load.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TSchProcDepute");
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            //查询起始日期
            search.addBlock(style.getDate("单号起始", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            //查询终止日期
            search.addBlock(style.getDate("单号截止", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            //商品查询
            search.addBlock(style.getString("商品查询", "SearchText_").autofocus(true));
            //部门代码
            search.addBlock(style.getString("部门名称", "DeptCode_").dialog("showDepartmentDialog"));
            //制单人员
            var showAllCus = ShowAllCus.isOn(this);
            // The maker filter is shown only when the ShowAllCus option is on for this user.
            if (showAllCus)
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()));
            //制程名称
            search.addBlock(style.getCodeName("制程名称", "ProcCode_", "showBOMProcessDialogDialog"));
            //按编号
            search.addBlock(style.getString("报价单号", "TBNo_"));
            //状态
            search.addBlock(StatusField.get("Status_"));
            //载入笔数
            search.addBlock(style.getString("载入笔数", "MaxRecord_"));
            //提交
            search.addBlock(style.getSubmitButton());

            // The form is configured before the request is read, and search.dataRow() then becomes
            // the search service's input row.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 提交 API 获取数据
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_ProcDeputeBDetail.callLocal(this, search.dataRow());
            // The whole filter row, including dates, status and MaxRecord_, goes to
            // Search_ProcDeputeBDetail.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get a chunk of labelled blocks, six rows per record; all other clients get a
            // DataGrid with the same data plus unit and batch columns.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                // 第一行
                {
                    VuiBlock2101 itBlock = new VuiBlock2101(chunk);
                    itBlock.slot0(chunkStyle.getIt());
                    itBlock.slot1(commonStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                }
                // 第二行
                {
                    VuiBlock1101 reportNoBlock = new VuiBlock1101(chunk);
                    // The supplier is called for each record, so TBNo_ "A01" with It_ 3 shows as
                    // "A01-3".
                    reportNoBlock.slot0(commonStyle.getCustomRowString(
                            "报价单号-序", "", () -> String.format("%s-%s", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                }
                // 第三行
                {
                    VuiBlock2101 dateDeptBlock = new VuiBlock2101(chunk);
                    dateDeptBlock.slot0(chunkStyle.getRowString2("单据日期", "TBDate_"));
                    dateDeptBlock.slot1(chunkStyle.getRowString2("部门", "DeptName_"));
                }
                // 第四行
                {
                    VuiBlock2101 procPriceBlock = new VuiBlock2101(chunk);
                    procPriceBlock.slot0(chunkStyle.getRowString2("制程名称", "ProcName_"));
                    procPriceBlock.slot1(chunkStyle.getRowString2("价格", "OriUP_"));
                }
                // 第五行
                {
                    VuiBlock1101 finalBlock = new VuiBlock1101(chunk);
                    // A true Final_ shows 已确认 and false shows an empty text.
                    finalBlock.slot0(chunkStyle.getRowBoolean("确认否", "Final_").trueText("已确认").falseText(""));

                }
                // 第六行
                {
                    VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                    remarkBlock.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                //序号
                new ItField(grid);
                //单据日期
                new DateField(grid, "单据日期", "TBDate_");
                //部门名称
                new StringField(grid, "部门名称", "DeptName_", 6);
                //制程名称
                new StringField(grid, "制程名称", "ProcName_", 6);
                {
                    // The field is bound to no column, and its text is built from TBNo_ and It_ of
                    // each row in the same "no-line" form as on phones.
                    AbstractField reportNoField = new StringField(grid, "报价单号-序", "", 6);
                    reportNoField.createText(((ui, format1) -> {
                        format1.print("%s-%s", ui.getString("TBNo_"), ui.getString("It_"));
                    }));
                }
                //商品名称规格
                new DescSpecField(grid, "品名规格", "PartCode_");
                //单位
                new StringField(grid, "单位", "Unit_", 3);
                //价格
                new StringField(grid, "价格", "OriUP_", 3);
                //确认否
                BooleanField controller = new BooleanField(grid, "确认否", "Final_", 4);
                controller.setBooleanText("已确认", "");
                //最小批量
                DoubleField minNumField = new DoubleField(grid, "最小批量", "MinNum_", 0);
                //最大批量
                DoubleField maxNumField = new DoubleField(grid, "最大批量", "MaxNum_", 0);
                //启用供应报价分级时显示批量栏位
                if (SupplyQuotationGrade.isOn(this)) {
                    // Both batch columns start with width 0 and get width 4 only when the option
                    // is on.
                    minNumField.setWidth(4);
                    maxNumField.setWidth(4);
                }
                //备注
                new StringField(grid, "备注", "Remark_", 6);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                // 页面帮助
                PageHelp.get(toolbar, "TSchProcDepute");

                // The export URL passes the search call's service id and export key as parameters,
                // tying the export request to this search.
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setSite("TSchProcDepute.export").setName("导出到Excel");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // 如果有消息提示，则弹出
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Delegates to ExportExcelQueue with this form's name and its export page name.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcDepute", "TSchProcDepute.export");
    }

    /**
     * Passes any function id straight to the default dispatcher of CustomForm.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

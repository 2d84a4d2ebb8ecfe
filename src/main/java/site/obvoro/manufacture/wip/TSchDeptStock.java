/*
 * Builds a work-in-progress stock report per department and the pages that drill down from it.
 * execute sends the search row for one year-month to the TAppDeptStock download service. It shows
 * each part's Init_, InNum_, OutNum_, SrcapNum_ and Stock_ as phone cards or a desktop grid, with
 * totals in the toolbar. A row with any movement turns Stock_ into a link carrying ym, partCode
 * and deptCode, to detail or to procStock depending on the EnableScanWPQRCode option, and
 * procStock links every row on to procStockDetail. importExcel uploads adjustment rows, which
 * excelAppend checks and sends to the TAppDeptStock importExcel service, and export queues an
 * Excel export. execute, detail, procStock and procStockDetail each open a per-user MemoryBuffer
 * in try-with-resources and close it once the page is built.
 */
package site.obvoro.manufacture.wip;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * The form has no fields, and prototype scope gives a new instance for each lookup from the Spring
 * context, so every page gets its inputs from request parameters, the MemoryBuffer or a service
 * call.
 */
@Webform(module = "TMake", name = "部门在制库存表", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-27")
public class TSchDeptStock extends CustomForm {

    /**
     * execute reads the search form and calls the download service with it, then lays out the
     * result by client type and adds help, links, totals and an export link to the toolbar. When
     * the service fails it returns early with only the header and the service message.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("部门在制库存表");
        // 启用扫码选项后，期末库存链接跳转到制程在制库存表
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        // The buffer is keyed by user code and form name, so search values and the pending msg
        // persist per user between visits to this page. try-with-resources closes it before the
        // page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "TSchDeptStock")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            // YM_ starts as the current year-month. readAll below loads request values into this
            // same row, so a submitted YM_ replaces the default.
            DataRow dataIn = new DataRow();
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            search.action("TSchDeptStock").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", new String[]{"showDepartmentDialog"}).placeholder("点击选择获取部门"));
            // YM_ is required and must be six digits, year then month, the yyyyMM shape used as
            // placeholder in procStock. The same string is later copied into every drill-down link
            // as ym.
            search.addBlock(formStyle.getDatetime("查询年月","YM_").
                    setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").required(true)).display(0);
            search.loadConfig(this);
            // readAll with the submit key fills search.dataRow() from the request, and that row is
            // passed unchanged as the whole service input.
            search.readAll(getRequest(), "submit");

            ServiceSign svr = ManufactureServices.TAppDeptStock.download.callLocal(this,
                    search.dataRow());
            // On failure no grid, totals or export link are added, so the user sees only the
            // message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone clients get a card layout built from VuiBlocks, and every other client gets a
            // DataGrid. Both branches read the same dataOut fields, so a new column has to be
            // added in both.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // 第一行：序号、品名规格
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The description/spec field is given dataOut and PartCode_, so the card shows the
                // part's name and spec rather than its raw code.
                block2.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString2("部门名称","DeptName_"));
                // 期初库存、本期增加、本期减少、本期报废、期末库存
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowNumber("期初库存", "Init_"));
                block21.slot1(chunkStyle.getRowNumber("本期增加", "InNum_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("本期减少", "OutNum_"));
                block3.slot1(chunkStyle.getRowNumber("本期报废", "SrcapNum_"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // Closing stock on phones: when InNum_, OutNum_ and SrcapNum_ are all zero, only
                // the number is returned as text. Otherwise an anchor opening in a new window is
                // returned. The lambda reads whichever record of dataOut is current when the slot
                // is rendered. For example, Init_ 5 with no movement shows plain text, while the
                // same row with OutNum_ 2 becomes a link.
                block4.slot0(chunkStyle2.getCustomRowString("期末库存", "Stock_", () -> {
                    if (dataOut.getDouble("InNum_") == 0 && dataOut.getDouble("OutNum_") == 0 && dataOut.getDouble("SrcapNum_") == 0) {
                        return dataOut.getDouble("Stock_", -2) + "";
                    } else {
                        UrlRecord url = new UrlRecord();
                        // With the scan option off the link opens detail, the document list for
                        // the department; with it on, it opens procStock, the per-process view.
                        if (!scanQrcode) {
                            url.setSite("TSchDeptStock.detail");
                        } else {
                            url.setSite("TSchDeptStock.procStock");
                        }
                        // ym comes from the search row, not from dataOut, so the linked page opens
                        // on the month that was queried.
                        url.putParam("ym", search.dataRow().getString("YM_"));
                        url.putParam("partCode", dataOut.getString("PartCode_"));
                        url.putParam("deptCode", dataOut.getString("DeptCode_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                                url.getUrl(), dataOut.getDouble("Stock_", -2));
                    }
                }));
                block4.slot1(chunkStyle.getRowString2("单位", "Unit_"));
                // 变更日期
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.addBlock(chunkStyle.getRowString2("变更日期", "UpdateDate_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "部门名称", "DeptName_", 6);
                new DoubleField(grid, "期初库存", "Init_", 4);
                new DoubleField(grid, "本期增加", "InNum_", 4);
                new DoubleField(grid, "本期减少", "OutNum_", 4);
                new DoubleField(grid, "本期报废", "SrcapNum_", 4);
                DoubleField col8 = new DoubleField(grid, "期末库存", "Stock_", 4);
                // Desktop version of the same link rule. For rows with no movement the url is left
                // untouched. Every other row gets a site chosen by scanQrcode, the ym, partCode
                // and deptCode parameters, and a _blank target, matching the phone anchor.
                col8.createUrl((record, url) -> {
                    if (record.getDouble("InNum_") == 0 && record.getDouble("OutNum_") == 0 && record.getDouble("SrcapNum_") == 0) {
                        // noop
                    } else {
                        if (!scanQrcode) {
                            url.setSite("TSchDeptStock.detail");
                        } else {
                            url.setSite("TSchDeptStock.procStock");
                        }
                        url.putParam("ym", search.dataRow().getString("YM_"));
                        url.putParam("partCode", record.getString("PartCode_"));
                        url.putParam("deptCode", record.getString("DeptCode_"));
                        url.setTarget("_blank");
                    }
                });
                new StringField(grid, "单位", "Unit_", 3);
                new DateField(grid, "变更日期", "UpdateDate_");
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("在制库存表");
            UISheetUrl section4 = new UISheetUrl(toolbar);
            // The first link points to the recalculation form and the second to importExcel below.
            // The procStock link is added only when scanQrcode is on, the same condition that
            // sends closing-stock links there.
            section4.addUrl().setName("回算在制库存").setSite("TWebSysDataCheck.callDeptStock");
            section4.addUrl().setName("在制库存调整").setSite("TSchDeptStock.importExcel");
            if (scanQrcode) {
                section4.addUrl().setName("制程在制库存表").setSite("TSchDeptStock.procStock");
            }
            // SumRecord totals each listed field over all rows of dataOut, so the toolbar matches
            // the listed rows whichever layout is used. For example, two rows with Stock_ 3 and 4
            // give a closing total of 7.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Init_", "InNum_", "OutNum_", "SrcapNum_", "Stock_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("期初库存").setValue(sum.getDouble("Init_"));
            new StrongItem(section2).setName("本期增加").setValue(sum.getDouble("InNum_"));
            new StrongItem(section2).setName("本期减少").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("本期报废").setValue(sum.getDouble("SrcapNum_"));
            new StrongItem(section2).setName("期末库存").setValue(sum.getDouble("Stock_"));
            // The export link carries the id and export key of this very service call. export()
            // below passes the request to ExportExcelQueue under this form's name.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出XLS档").setSite("TSchDeptStock.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 显示提示讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * export hands the whole job to ExportExcelQueue with the form name and this method's site.
     * The service and exportKey parameters set by execute arrive on the request.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchDeptStock", "TSchDeptStock.export");
    }

    /**
     * detail lists the documents behind one part's movement in one department and month. It is
     * reached from the closing-stock link in execute when the scan option is off.
     */
    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDeptStock", "部门在制库存表");
        header.setPageTitle("在制明细");

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "TSchDeptStock.detail")) {
            // ym, partCode and deptCode are read through jspPage.getValue with the buffer named
            // TSchDeptStock.detail. A missing ym falls back to the current year-month, so the page
            // still builds without parameters.
            String ym = jspPage.getValue(buff, "ym");
            if (Utils.isEmpty(ym)) {
                ym = new Datetime().getYearMonth();
            }
            String partCode = jspPage.getValue(buff, "partCode");
            String deptCode = jspPage.getValue(buff, "deptCode");

            // The department cache turns deptCode into a name for the help line only; the service
            // below still receives the code.
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品部门在制库存明细");
            section.addLine("报工年月：" + ym);
            {
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                section.addLine("部门：" + deptName);
            }
            {
                // getDeptStockDetail takes a date range rather than a year-month, so ym is turned
                // into the first and last day of that month.
                String dateFrom = new Datetime(ym).toMonthBof().getDate();
                String dateTo = new Datetime(ym).toMonthEof().getDate();
                DataRow headIn = new DataRow()
                        .setValue("DateFrom_", dateFrom)
                        .setValue("DateTo_", dateTo)
                        .setValue("PartCode_", partCode)
                        .setValue("DeptCode_", deptCode);

                // Unlike the summary, this page's rows come from the TAppODToTB service group,
                // filtered by part and department.
                ServiceSign svr = ManufactureServices.TAppODToTB.getDeptStockDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 明细显示
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "单据编号", "TBNo_", 5);
                // Document numbers link to an edit form chosen by TB_. OP documents open
                // TFrmBOMDayProduce.modify and every other type opens TFrmTranBA.modify, so TB_ BA
                // goes to the second.
                col1.createUrl((record, url) -> {
                    String tb = record.getString("TB_");
                    if (TBType.OP.name().equals(tb)) {
                        url.setSite("TFrmBOMDayProduce.modify");
                    } else {
                        url.setSite("TFrmTranBA.modify");
                    }
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                StringField col2 = new StringField(grid, "单序", "It_", 3);
                col2.setAlign("center");
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, "制程", "ProcName_", 4);
                DoubleField col5 = new DoubleField(grid, "本期增加", "InNum_", 4);
                DoubleField col6 = new DoubleField(grid, "本期减少", "OutNum_", 4);
                DoubleField col7 = new DoubleField(grid, "本期报废", "SrcapNum_", 4);
                // The remark button runs displaySwitchID on an id built from the record number.
                // Record 3, for example, targets tr3_1.
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                StringField colSplit = new StringField(grid.getLine(1), "", "_blank");
                StringField col8 = new StringField(grid.getLine(1), "备注", "Remark_", 2);
                col8.setReadonly(true);
                // The remark cell spans as many columns as the master line has fields at this
                // moment. A field added to the master line after this call would not widen it.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // On phones the fields are regrouped into four stacked lines. On desktop the
                // remark line stays, but setBeforeOutput hides it for any record whose Remark_ is
                // an empty string.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2, col4);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7).setTable(true);
                } else {
                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                // Only the three movement columns are totalled, since this grid shows no opening
                // or closing stock.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("InNum_", "OutNum_", "SrcapNum_").run();
                new StrongItem(section2).setName("本期增加").setValue(sum.getDouble("InNum_"));
                new StrongItem(section2).setName("本期减少").setValue(sum.getDouble("OutNum_"));
                new StrongItem(section2).setName("本期报废").setValue(sum.getDouble("SrcapNum_"));
            }
        }
        return jspPage;
    }

    /**
     * importExcel serves the upload form and also handles its two buttons. The form posts back to
     * this page as multipart data so a file can be sent.
     */
    public IPage importExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDeptStock", "部门在制库存表");
        header.setPageTitle("从Excel导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("注：导入数据一次不能超过500笔！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        UIText uiText1 = new UIText(form);
        uiText1.setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // Each button is given the data value true. The checks below compare the head value stored
        // under each button's id with "true" to tell which button was pressed.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true");
        btn1.setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true");
        btn2.setName("导入").setId("importFile");
        // Clicking the import button writes a progress notice into the spanMsg span that the group
        // box below adds to the form.
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("  $('#spanMsg').html('系统正在导入您的数据....');");
            html.println("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            // init runs before dataSet() is read, so the head holds the posted button values and
            // the dataset holds any uploaded file.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TSchDeptStock.importExcel");

            // 客户端请求下载excel导入模板
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response, so null is returned and no
                // page is rendered.
                imp.exportTemplate();
                return null;
            }

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                imp.setTemplateId("TSchDeptStock.importExcel");

                // 检查客户端是否有上传文件
                DataSet dataSet = imp.dataSet();
                // An import request without a file leaves the dataset empty. The user then gets a
                // prompt and nothing is read or sent.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Only the current uploaded file is read. Its rows go through excelAppend, and
                    // any exception it throws, such as an unknown department, is caught below and
                    // shown under the form.
                    DataSet data = imp.readFileData(dataSet.current());
                    excelAppend(data);
                    UIText uiText = new UIText(form);
                    uiText.setText("<p>导入完成！</p>");
                }
            }
        } catch (ColumnValidateException err) {
            UIText uiText = new UIText(form);
            uiText.setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            UIText uiText = new UIText(form);
            uiText.setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * excelAppend copies DeptCode_, PartCode_, Num_ and Remark_ from each uploaded row into a new
     * dataset and sends it in one service call. Every department code must exist and all rows must
     * share one department. Otherwise a WorkingException stops the loop before anything is sent.
     * An empty upload skips the loop and sends an empty dataset.
     */
    private void excelAppend(DataSet dataSet) throws WorkingException {
        String oldDept = "";
        DataSet dataIn = new DataSet();
        // first() rewinds the cursor so that the fetch loop starts at the first uploaded row.
        dataSet.first();
        while (dataSet.fetch()) {
            String deptCode = dataSet.getString("DeptCode_");
            // The department is looked up once per row, so an unknown code on any row aborts the
            // import, naming that code.
            EntityQuery.findOne(this, DeptEntity.class, deptCode)
                    .orElseThrow(() -> new WorkingException("部门代码不存在：" + deptCode));
            // oldDept is empty only before the first row, so the comparison starts at row two.
            // Codes D1, D1, D2 fail on the third row and nothing is sent.
            if (!"".equals(oldDept) && !oldDept.equals(deptCode)) {
                throw new WorkingException("一次只能导入一个部门的数据");
            }
            dataIn.append();
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            dataIn.setValue("Num_", dataSet.getDouble("Num_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            oldDept = deptCode;
        }

        // A service failure comes back as a WorkingException carrying the service message, which
        // importExcel shows in the form.
        ServiceSign svr = ManufactureServices.TAppDeptStock.importExcel.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
    }

    /**
     * procStock shows stock per department, process and part for a year-month. It is opened from
     * the toolbar or the closing-stock link of execute when the scan option is on.
     */
    public IPage procStock() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDeptStock", "部门在制库存表");
        header.setPageTitle("制程在制库存");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询三级部门与制程的在制库存");

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "TSchDeptStock.procStock")) {
            // These values are read straight from the request, not from the buffer, so only a link
            // that carries them pre-fills the search; a plain submit leaves them null.
            String deptCode = getRequest().getParameter("deptCode");
            String partCode = getRequest().getParameter("partCode");
            String ym = getRequest().getParameter("ym");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchDeptStock.procStock");
            {
                AbstractField YMFrom = new StringField(search, "查询年月", "YM_");
                YMFrom.setPattern("\\d{4}\\d{2}");
                YMFrom.setPlaceholder("yyyyMM");
                YMFrom.setDialog("showYMDialog");
                YMFrom.setRequired(true);
                // YM_ first gets the current year-month and is then replaced by a ym parameter
                // when present. The value is written to the current row and to the buffer so it
                // survives the next visit.
                search.current().setValue(YMFrom.getField(), new FastDate().getYearMonth());
                if (!Utils.isEmpty(ym)) {
                    search.current().setValue(YMFrom.getField(), ym);
                    search.getBuffer().setValue(YMFrom.getField(), ym);
                }
            }
            CodeNameField fdDeptCode = new CodeNameField(search, "部门名称", "DeptCode_");
            {
                fdDeptCode.setPlaceholder("点击选择获取部门").setReadonly(true);
                fdDeptCode.setDialog("showDepartmentDialog");
                if (!Utils.isEmpty(deptCode)) {
                    // 外部跳转进来，设置部门代码
                    search.current().setValue(fdDeptCode.getField(), deptCode);
                    search.getBuffer().setValue(fdDeptCode.getField(), deptCode);
                    BatchCache<DeptEntity> dl = EntityQuery.findBatch(this, DeptEntity.class);
                    String deptName = dl.getOrDefault(DeptEntity::getName_, deptCode);
                    search.current().setValue(fdDeptCode.getNameField(), deptName);
                    search.getBuffer().setValue(fdDeptCode.getNameField(), deptName);
                }
            }
            CodeNameField fdProc = new CodeNameField(search, "制程查询", "ProcCode_");
            {
                fdProc.setDialog("showBOMProcessDialogDialog");
                fdProc.setPlaceholder("点击选择获取制程").setReadonly(true);
            }
            StringField fdSearchText = new StringField(search, "搜索条件", "SearchText_");
            {
                fdSearchText.setAutofocus(true);
                if (!Utils.isEmpty(partCode)) {
                    // 外部跳转进来，设置产品代码
                    search.current().setValue(fdSearchText.getField(), partCode);
                    search.getBuffer().setValue(fdSearchText.getField(), partCode);
                }
            }
            ButtonField btnSearch = new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll runs after the defaults and link values are set, and search.current() is
            // then sent whole to searchProcStock.
            search.readAll();

            ServiceSign svr = ManufactureServices.TAppDeptStock.searchProcStock.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "部门名称", "DeptName_", 6);
            StringField col2 = new StringField(grid, "制程名称", "ProcName_", 4);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "期初库存", "InitStock_", 4);
            DoubleField col5 = new DoubleField(grid, "本期增加", "InNum_", 4);
            DoubleField col6 = new DoubleField(grid, "本期减少", "OutNum_", 4);
            DoubleField col7 = new DoubleField(grid, "本期报废", "SrcapNum_", 4);
            DoubleField col8 = new DoubleField(grid, "期末库存", "Stock_", 4);
            // Unlike execute, every row links to procStockDetail whatever its movement. The link
            // carries the searched month plus the row's department, process and part codes.
            col8.createUrl((ds, url) -> {
                url.setSite("TSchDeptStock.procStockDetail");
                url.putParam("ym", search.current().getString("YM_"));
                url.putParam("deptCode", ds.getString("DeptCode_"));
                url.putParam("procCode", ds.getString("ProcCode_"));
                url.putParam("partCode", ds.getString("PartCode_"));
            });

            // Phones get five stacked lines; other clients keep the grid's default single line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The totals cover only the movements, although InitStock_ and Stock_ are also shown
            // as columns.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("InNum_", "OutNum_", "SrcapNum_").run();
            new StrongItem(section2).setName("本期增加").setValue(sum.getDouble("InNum_"));
            new StrongItem(section2).setName("本期减少").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("本期报废").setValue(sum.getDouble("SrcapNum_"));
        }
        return jspPage;
    }

    /**
     * procStockDetail lists the documents behind one part in one department and process for a
     * month. It opens the same-named buffer as procStock, so both pages share that per-user
     * storage.
     */
    public IPage procStockDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchDeptStock", "部门在制库存表");
        header.addLeftMenu("TSchDeptStock.procStock", "制程在制库存表");
        header.setPageTitle("在制明细");

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "TSchDeptStock.procStock")) {
            // As in detail, a missing ym falls back to the current year-month; the three codes may
            // be empty if the link did not supply them.
            String ym = jspPage.getValue(buff, "ym");
            if (Utils.isEmpty(ym)) {
                ym = new Datetime().getYearMonth();
            }
            String partCode = jspPage.getValue(buff, "partCode"); // 产品代码
            String deptCode = jspPage.getValue(buff, "deptCode"); // 部门代码
            String procCode = jspPage.getValue(buff, "procCode"); // 制程代码

            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // The process cache turns procCode into a name for the help line, just as the
            // department cache does for deptCode.
            BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(this, BomProcessEntity.class);
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品制程在制库存明细");
            section.addLine("年月：" + ym);
            {
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                section.addLine("部门：" + deptName);
            }
            section.addLine("制程：" + bp.getOrDefault(BomProcessEntity::getName_, procCode));
            {
                // The month becomes a first-day to last-day range, and the service gets that range
                // plus the three codes.
                String dateFrom = new Datetime(ym).toMonthBof().getDate();
                String dateTo = new Datetime(ym).toMonthEof().getDate();
                DataRow headIn = new DataRow();
                headIn.setValue("DateFrom_", dateFrom);
                headIn.setValue("DateTo_", dateTo);
                headIn.setValue("PartCode_", partCode);
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("ProcCode_", procCode);

                ServiceSign svr = ManufactureServices.TAppDeptStock.searchProcStockDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 明细显示
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "单据编号", "TBNo_", 5);
                // Four edit forms are chosen by TB_: OP, BA and TF each have their own, and any
                // other value opens FrmTranRW.modify. For example, TB_ AB opens the last one.
                col1.createUrl((record, url) -> {
                    String tb = record.getString("TB_");
                    if (TBType.OP.name().equals(tb)) {
                        url.setSite("TFrmBOMDayProduce.modify");
                    } else if (TBType.BA.name().equals(tb)) {
                        url.setSite("TFrmTranBA.modify");
                    } else if (TBType.TF.name().equals(tb)) {
                        url.setSite("FrmTranTF.modify");
                    }  else {
                        url.setSite("FrmTranRW.modify");
                    }
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                StringField col2 = new StringField(grid, "单序", "It_", 3);
                DateField col4 = new DateField(grid, "单据日期", "TBDate_");
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                DoubleField col5 = new DoubleField(grid, "本期增加", "InNum_", 4);
                DoubleField col6 = new DoubleField(grid, "本期减少", "OutNum_", 4);
                DoubleField col7 = new DoubleField(grid, "本期报废", "SrcapNum_", 4);

                // Phones get four stacked lines that pair the date with additions and the
                // reductions with scrap.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                }

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                // As in detail, only the movement columns are totalled.
                sum.addField("InNum_", "OutNum_", "SrcapNum_").run();
                new StrongItem(section2).setName("本期增加").setValue(sum.getDouble("InNum_"));
                new StrongItem(section2).setName("本期减少").setValue(sum.getDouble("OutNum_"));
                new StrongItem(section2).setName("本期报废").setValue(sum.getDouble("SrcapNum_"));
            }
        }
        return jspPage;
    }

    /**
     * _call passes funcId unchanged to callDefault from the parent form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

/*
 * Purchase planning for manufacturing orders. A list page searches orders through
 * TradeServices.TAppTranOD.search_od, and each row links to an edit page for that order's material
 * lines, which are loaded through ManufactureServices.TAppSubscribeDetail.search. The edit page
 * lets the user change need, request and transfer quantities, mark purchase or closing status,
 * replace materials, and turn checked lines into purchase or transfer orders. State between
 * requests lives in per-user MemoryBuffer entries keyed by page name, mostly
 * "TFrmPurPlan.modifyPur", which holds tbNo, fromDB, tarWHCode and a one-shot msg. The action
 * methods read those values, call one local service, put a message in that buffer and redirect to
 * modifyPur, which shows and clears it, so modifyPur must have run first for tbNo and fromDB to be
 * set.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.MRPAutoLocker;
import site.obvoro.manufacture.ml.forms.TFrmSubscribeDetail;

/**
 * Registers the form under module TPur behind the make.purchase.manage permission. Prototype scope
 * gives each request its own instance. Implementing ShoppingForm lets the shopping-cart flow hand
 * picked items to appendBody.
 */
@Webform(module = "TPur", name = "采购计划", group = MenuGroupEnum.日常操作)
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
@LastModified(name = "张明", date = "2024-03-18")
public class TFrmPurPlan extends CustomForm implements ShoppingForm {

    /**
     * Builds the order list. It reads the search conditions, calls search_od with fixed status
     * filters plus any conditions the user filled in, and renders either phone cards or a PC grid.
     * Each row carries links to the order itself and to the make, purchase and work plan pages for
     * that order.
     */
    @Override
    public IPage execute() {
        UICustomPage view = new UICustomPage(this);
        UIHeader header = view.getHeader();
        header.setPageTitle("采购计划");
        // This buffer keeps the search conditions between visits, and also holds the msg that
        // createDB writes when the modifyPur buffer has lost its order number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPurPlan")) {
            // 增加js脚本
            view.addScriptCode(html -> {
                // These are calls to functions from the page's shared scripts, printed as start-up
                // code so that row checking and the action buttons work on the rendered list.
                html.print("clearNearHidden();");
                html.print("trCheck();");// 勾选行
                html.print("trPosition();");// 各功能按钮
            });

            // 查询条件
            VuiForm search = new VuiForm(view.getContent());
            // Binding the buffer lets readAll fall back to the saved conditions when the request
            // carries none, so returning to the page repeats the last search.
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            // strict(false) turns off the field whitelist, the same way as on the phone chunk
            // below, so every block added here is rendered.
            search.strict(false);

            // 所有额外输入项 额外字段添加分组 方便根据组别配置显示
            SsrFormStyleDefault style = search.defaultStyle();
            // 查询按钮
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // 查询条件默认隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            // 手机端推荐查询项只显示单号日期和单号
            search.templateId(getClass().getSimpleName() + "_execute_search");
            // The phone template keeps most conditions hidden by default. On PC the display mode
            // becomes "选择显示" and a separate template id is used, so each client keeps its own
            // saved layout.
            if (!isPhone()) {
                // PC端推荐项 查询条件 默认显示推荐项
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            // 订货单号
            search.addBlock(style.getString("订货单号", "TBNo_")).display(display);
            // 日期区间
            search.addBlock(style.getDateRange("单号日期", "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(ViewDisplay.强制显示.ordinal());
            // The default range runs from the first day of the current month to today. These
            // defaults are set before readAll, so a submitted or buffered value replaces them.
            search.dataRow().setValue("DateFrom_", new FastDate().toMonthBof());
            search.dataRow().setValue("DateTo_", new FastDate());
            // 订货客户
            search.addBlock(style.getCodeName("订货客户", "CusCode_", new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击获取客户")).display(display);
            // 出货进度
            search.addBlock(style.getString("出货进度", "Process_")
                    .toMap("-1", "所有状态")
                    .toMap("0", "等待出货").toMap("1", "部分出货").toMap("2", "全部出货").toMap("3", "未出货完成")).display(display);
            // 采购状态
            search.addBlock(style.getString("采购状态", "ToDA_").toMap("0", "待采购").toMap("1", "已采购").toMap("2", "不需采购")).display(ViewDisplay.选择显示.ordinal());
            // 管理编号
            search.addBlock(style.getString("管理编号", "ManageNo_")).display(display);
            // MaxRecord_ defaults to 500 and is passed to the service unchanged as the row cap.
            search.dataRow().setValue("MaxRecord_", 500);
            search.loadConfig(this);
            // 读取条件输入值
            boolean submit = search.readAll(getRequest(), "submit", "search");
            FastDate dateFrom = search.dataRow().getFastDate("DateFrom_");
            FastDate dateTo = search.dataRow().getFastDate("DateTo_");
            String tbNo = search.dataRow().getString("TBNo_");
            String cusCode = search.dataRow().getString("CusCode_");
            int maxRecord = search.dataRow().getInt("MaxRecord_");
            int process = search.dataRow().hasValue("Process_") ? search.dataRow().getInt("Process_") : -1;
            int toDA = search.dataRow().getInt("ToDA_");

            // 调用TAppTranOD.search_od服务
            DataRow head = new DataRow();
            // The request head maps the form fields onto the names search_od expects; for example,
            // DateFrom_ is sent as TBDate_From.
            head.setValue("TBDate_From", dateFrom);
            head.setValue("TBDate_To", dateTo);
            head.setValue("MaxRecord_", maxRecord);
            // Status_ 1 and ToMK_ 1 are always sent, so the list never depends on user input for
            // these two filters.
            head.setValue("Status_", 1);// 查询已审核已提交的
            head.setValue("ToMK_", 1);
            head.setValue("ManageNo_", search.dataRow().getString("ManageNo_"));
            head.setValue("SearchText_", search.dataRow().getString("SearchText_"));
            if (process >= 0) {
                head.setValue("Process_", process);
            }
            // ToDA_ follows the same rule as Process_: it is sent only when it is zero or more, so
            // 0 (待采购), 1 and 2 filter and a negative value does not.
            if (toDA >= 0) {
                head.setValue("ToDA_", toDA);
            }
            // Empty customer and order-number conditions are left out of the head entirely, rather
            // than sent as empty strings, so the service does not filter on them.
            if (!"".equals(cusCode)) {
                head.setValue("CusCode_", cusCode);
            }
            if (!"".equals(tbNo)) {
                head.setValue("TBNo_", tbNo);
            }
            ServiceSign svr = TradeServices.TAppTranOD.search_od.callLocal(this, head);
            // If the service fails, its message is shown and the page is returned without any
            // list, toolbar or buffered message.
            if (svr.isFail()) {
                view.setMessage(svr.message());
                return view;
            }
            DataSet dataOut = svr.dataOut();
            // 只有手机端才需要排序
            if (getClient().isPhone()) {
                // The sort is applied only on phones. The PC grid keeps the order in which the
                // service returned the rows.
                dataOut.setSort(new String[]{"TBNo_ DESC"});
            }
            // 显示查询到的数据
            if (getClient().isPhone()) {
                // Phone layout: each order becomes a card built from blocks with two or three
                // slots. The URL lambdas run while a row is rendered, so they read dataOut's
                // current record.
                VuiChunk chunk = new VuiChunk(view.getContent());
                chunk.dataSet(dataOut);
                // 手机端关闭白名单设置 所有字段全显示
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // Rows whose TB_ is OD open TFrmTranOD.modify, and every other type opens
                // TFrmTranMK.modify, in both cases with the row's TBNo_.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    if (TBType.OD.name().equals(dataOut.getString("TB_"))) {
                        url.setSite("TFrmTranOD.modify");
                    } else {
                        url.setSite("TFrmTranMK.modify");
                    }
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("订单日期", "TBDate_"));
                // The customer short name opens CusInfo for the row's CusCode_ in a new window.
                block11.slot1(chunkStyle.getString2("客户简称", "CusName").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
                block11.slot2(chunkStyle.getString2("客户订单", "CusOrdNo_"));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
                List<String> list = new ArrayList<>();
                list.add("等待出货");
                list.add("部分出货");
                list.add("全部出货");
                list.add("未出货完成");
                // The four labels are in the same order as the codes 0 to 3 used by the Process_
                // search options, so a stored Process_ of 1 appears as 部分出货.
                block2.slot1(chunkStyle.getNumber("出货进度", "Process_").toList(list));
                List<String> list1 = new ArrayList<>();
                list1.add("待排产");
                list1.add("已排产");
                list1.add("不需排产");
                // The scheduling status links to the make plan page of the same order, just as the
                // purchase and work status links below do for their own pages.
                block2.slot2(chunkStyle.getNumber("排产", "ToMK_").toList(list1).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmMakePlan.modifyMake");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                List<String> toDAList = new ArrayList<>();
                toDAList.add("待采购");
                toDAList.add("已采购");
                toDAList.add("不需采购");
                // The purchase status links back into this form's modifyPur with the row's order
                // number. That is how an order's purchase-plan edit page is opened.
                block3.slot0(chunkStyle.getNumber("采购", "ToDA_").toList(toDAList).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                List<String> toWKList = new ArrayList<>();
                toWKList.add("待派工");
                toWKList.add("已派工");
                toWKList.add("不需派工");
                block3.slot1(chunkStyle.getNumber("派工", "ToWK_").toList(toWKList).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmWorkPlan.modifyWork");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                // ratio(1, 2) gives the purchase slot one share of the width and the work-dispatch
                // slot two.
                block3.ratio(1, 2);
            } else {
                // pc端
                DataGrid grid = view.createGrid(view.getContent(), dataOut);
                new ItField(grid);
                // The order-number link follows the same TB_ rule as the phone card: OD goes to
                // TFrmTranOD.modify, and anything else goes to TFrmTranMK.modify.
                AbstractField col1 = new TBNoField(grid, "订货单号", "TBNo_", "Status_").setShortName("");
                col1.createUrl(((record, url) -> {
                    if (TBType.OD.name().equals(record.getString("TB_"))) {
                        url.setSite("TFrmTranOD.modify");
                    } else {
                        url.setSite("TFrmTranMK.modify");
                    }
                    url.putParam("tbNo", record.getString("TBNo_"));
                }));
                new DateField(grid, "订单日期", "TBDate_").setShortName("");
                new CusField(grid, "客户简称", "CusCode_", "CusName");
                new StringField(grid, "客户订单", "CusOrdNo_", 6).setAlign("center");
                new StringField(grid, "管理编号", "ManageNo_", 5);
                // Each RadioField turns the stored number into the label at that index of its
                // array; for example, ToDA_ 2 shows 不需采购.
                RadioField col4 = new RadioField(grid, "出货进度", "Process_", 6);
                col4.add(new String[]{"等待出货", "部分出货", "全部出货", "未出货完成"}).setAlign("center");
                RadioField col5 = new RadioField(grid, "排产", "ToMK_", 4);
                col5.add(new String[]{"待排产", "已排产", "不需排产"}).setAlign("center");
                col5.createUrl((record, url) -> {
                    url.setSite("TFrmMakePlan.modifyMake");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                RadioField col6 = new RadioField(grid, "采购", "ToDA_", 4);
                col6.add(new String[]{"待采购", "已采购", "不需采购"}).setAlign("center");
                col6.createUrl((record, url) -> {
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                RadioField col7 = new RadioField(grid, "派工", "ToWK_", 4);
                col7.add(new String[]{"待派工", "已派工", "不需派工"}).setAlign("center");
                col7.createUrl((record, url) -> {
                    url.setSite("TFrmWorkPlan.modifyWork");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                {
                    AbstractGridLine line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    new StringField(line, "备注", "Remark_");
                    // Only the account set with corp number 214007 gets a third line per record
                    // showing Products, laid out like the remark line.
                    if ("214007".equals(getCorpNo())) {
                        AbstractGridLine line2 = grid.getLine(2);
                        new StringField(line2, "", "blank");
                        new StringField(line2, "成品", "Products");
                        // The colspan is the master column count minus one, covering everything
                        // after the blank cell. For example, 12 master columns give a span of 11.
                        line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }
                // 附加属性
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().indexOf("Remark_") > -1) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
                AbstractGridLine line1 = grid.getLine(1);
                // The same colspan rule is applied to the remark line, so its second cell covers
                // every master column except the first.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            // eof() right after the search means no rows came back. The message appears only if
            // the user pressed search.
            if (dataOut.eof() && submit) {
                view.setMessage("没有找到符合条件的数据，请重新查询！");
            }
            // 显示消息
            String msg = view.getValue(buff, "msg");
            if (!"".equals(msg)) {
                view.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 工具条
            UIToolbar toolbar = view.getToolBar(this);
            // Adds the help entry registered under this form's simple name, then links to the
            // order material-usage query and to purchase orders.
            PageHelp.get(toolbar, TFrmPurPlan.class.getSimpleName());
            {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("TFrmSubscribeDetail").setName("订单用料表查询");
                section.addUrl().setSite("TFrmTranDA").setName("采购订单");
            }
        }
        return view;
    }

    /**
     * Extension point for modifyPur. modifyPur_attachFooter must be implemented and runs after the
     * footer buttons are built. modifyPur_attachGrid is optional: it is called once with isPhone
     * false and the list of extra PC columns, and on phones a second time with isPhone true and a
     * null list, so an implementation must handle both calls.
     */
    public interface TFrmPurPlan_modifyPurImpl extends PluginsImpl {
        // 给footer设置按钮
        void modifyPur_attachFooter(IHandle handle, UIFooter footer, DataSet dataSet);

        // 额外往grid添加Field
        default void modifyPur_attachGrid(DataGrid grid, boolean isPhone, ArrayList<AbstractField> list) {
        }
    }

    /**
     * TFrmPurPlan.modifyPur
     *
     * @return IPage
     */
    public IPage modifyPur() {
        // Edit page for one order's material lines. It renders the search tabs, loads the lines,
        // decides from the service head whether transfer quantities are tracked (fromDB), builds a
        // grid whose columns vary by client, account set and options, and adds the batch actions
        // and footer buttons that post back to the other methods of this form.
        UICustomPage view = new UICustomPage(this);
        UIHeader header = view.getHeader();
        header.addLeftMenu(TFrmPurPlan.class.getSimpleName(), "采购计划");
        header.setPageTitle("修改");
        UIFooter footer = view.getFooter();
        // Import BOM goes through redirectPage, defined below, which shows a loading notice before
        // navigating, because importBOM runs a service and then redirects back here.
        footer.addButton("导入BOM", "javascript:redirectPage('TFrmPurPlan.importBOM');");
        // Plugins are fetched once so the same instances serve the grid hooks and the footer hook
        // further down.
        List<TFrmPurPlan_modifyPurImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmPurPlan_modifyPurImpl.class);
        // This buffer is the shared state that the action methods read: tbNo, fromDB, tarWHCode
        // and msg all live under the key "TFrmPurPlan.modifyPur".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            view.addScriptFile("js/modifyDocument-7.js");
            view.addScriptFile("js/report/TFrmPurPlan.js");
            view.addScriptCode(html -> {
                // 增加js脚本
                html.print("trCheck();");// 勾选行
                html.print("trPosition();");// 各功能按钮
                // After rendering, each grid row's PartCode_ cell gets yellowTd when MlOrdNum is
                // above zero, NeedNum_ is exactly zero and the category text contains 原材料-套件. For
                // example, MlOrdNum 3 with NeedNum_ 0 is highlighted, and the class is removed
                // otherwise.
                html.print("$('.dbgrid tr').each(function() {");
                html.print("    var row = new GridRow($(this).closest('tr'));");
                // 原材料-套件 MlOrdNum大于零且需求数量为零时 标颜色
                html.print("    if (Number(row.get('MlOrdNum')) > 0 && Number(row.get('NeedNum_')) == 0 && row.get('Class1_').match('原材料-套件'))");
                html.print("        row.getCell('PartCode_').addClass('yellowTd');");
                html.print("    else");
                html.print("        row.getCell('PartCode_').removeClass('yellowTd');");
                html.print("});");
            });
            // 页面跳转 跳转前显示加载提示
            view.addScriptFunction(html -> {
                // location.href 页面跳转
                html.print("function redirectPage(url){");
                html.print("let load = new Loading('服务正在请求中，请稍后...');");
                html.print("load.show();");
                html.print("location.href=url;");
                html.print("}");
            });
            // 建议采购数量赋值给请购数量
            view.addScriptFunction(html -> {
                // Copies quantities into the editable ReqNum_ input for every row whose status
                // reads 待转采购 and marks that row as edited for saving. PC rows start at index 1 to
                // skip the header row, and phone list items start at 0. For account sets 240001
                // and 911001, kit rows get MlOrdNum plus NeedNum_ (for example, 2 + 5 = 7); all
                // other rows get the suggested ReqNum.
                html.print("function copyReqNumToReqNum_(corpNo) {");
                html.print("    showMsg('');");
                html.print("    var rows;");
                html.print("    var i = 1;");
                // 是否是手机端
                html.print("    if(isPhone()){");
                html.print("        rows = $('.scrollArea li');");
                html.print("        i=0;");// 从0开始
                html.print("    } else {");
                html.print("        rows = $('.dbgrid tr');");
                html.print("    }");
                html.print("    for (i; i < rows.length; i++) {");
                html.print("        var row = new GridRow(rows[i]);");
                // The comparison uses the label text because the status column renders PurStatus_
                // 0 as 待转采购 rather than as the number.
                html.print("        if (row.get('PurStatus_') == '待转采购'){");
                html.print("            $(rows[i]).attr('role', 'edit');");
                html.print("            if ((corpNo==='240001' || corpNo==='911001') && row.get('Class1_').match('原材料-套件')) {");
                // 标颜色的情况 MlOrdNum+需求数量=请购数量
                html.print("                reqNum = Number(row.get('MlOrdNum'))+Number(row.get('NeedNum_'));");
                html.print("                $(rows[i]).find('input[name=ReqNum_]').val(reqNum);");
                html.print("            } else {");
                html.print("                $(rows[i]).find('input[name=ReqNum_]').val(row.get('ReqNum'));");
                html.print("            }");
                html.print("        }");
                html.print("    }");
                html.print("    showMsg('建议采购复制到请购数量,操作成功！');");
                html.print("}");
            });
            // 需求数量赋值给请购数量
            view.addScriptFunction(html -> {
                // Same walk as copyReqNumToReqNum_, but the source is the need quantity. For
                // account sets 240001 and 911001 every pending row, kit or not, gets MlOrdNum plus
                // NeedNum_; other sets copy NeedNum_ alone.
                html.print("function copyNeedNumToReqNum_(corpNo) {");

                html.print("    showMsg('');");
                html.print("    var rows;");
                html.print("    var i = 1;");
                // 是否是手机端
                html.print("    if(isPhone()){");
                html.print("        rows = $('.scrollArea li');");
                html.print("        i=0;");// 从0开始
                html.print("    } else {");
                html.print("        rows = $('.dbgrid tr');");
                html.print("    }");
                html.print("    for (i; i < rows.length; i++) {");
                html.print("        var row = new GridRow(rows[i]);");
                html.print("        if (row.get('PurStatus_') == '待转采购'){");
                html.print("            $(rows[i]).attr('role', 'edit');");
                html.print("            if ((corpNo==='240001' || corpNo==='911001')) {");
                html.print("                reqNum = Number(row.get('MlOrdNum'))+Number(row.get('NeedNum_'));");
                html.print("                $(rows[i]).find('input[name=ReqNum_]').val(reqNum);");
                html.print("            } else {");
                html.print("                $(rows[i]).find('input[name=ReqNum_]').val(row.get('NeedNum_'));");
                html.print("            }");
                html.print("        }");
                html.print("    }");
                html.print("    showMsg('需求数量复制到请购数量,操作成功！');");
                html.print("}");
            });

            view.appendContent(html -> {
                // 用于创建生成采购单
                html.println("<div id='createDA' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                // 部门名称
                html.println("部门名称：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='请点击选择部门' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('deptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitDA()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // 手机端 只要有修改的输入框 则添加修改状态 方便取值
            view.addScriptFunction(html -> {
                // On phones, any typed change marks the enclosing list item with role edit. The
                // save script collects rows by that marker, so without this call an edit would not
                // be sent.
                html.print("function onGridEdit_phone(self) {");
                html.print("    var row = $(self).closest('li');");
                html.print("    row.attr('role', 'edit');");
                html.print("}");
            });
            // With this option on, the add-from-local-stock button and the suggested-to-request
            // copy action are hidden, and the order-line column gets a fixed width.
            boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
            // 采购订单
            if (!enableMakelistbByIt) {
                // 本地库存
                footer.addButton((getClient().isPhone() ? "增加" : "从本地库存"), "TFrmPurPlan.selectProduct");
            }

            // 查询条件
            UIFormHorizontal search = view.createSearch(buff);
            search.setAction("TFrmPurPlan.modifyPur");
            String searchTab = view.getValue(buff, "searchTab");
            // When the buffer has no tab, the 全部 ordinal is used, so the first visit shows all
            // lines rather than only shortages.
            search.current().setValue("searchTab", Utils.isEmpty(searchTab)
                    ? TFrmSubscribeDetail.MaterialStatusEnum.全部.ordinal() : searchTab);
            // The tab value is stored as an ordinal string and turned back into the enum here.
            // Only 欠料 changes the query and adds the replace column.
            TFrmSubscribeDetail.MaterialStatusEnum type = search.current().getEnum("searchTab", TFrmSubscribeDetail.MaterialStatusEnum.class);
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put(String.valueOf(TFrmSubscribeDetail.MaterialStatusEnum.全部.ordinal()), TFrmSubscribeDetail.MaterialStatusEnum.全部.name());
            map.put(String.valueOf(TFrmSubscribeDetail.MaterialStatusEnum.欠料.ordinal()), TFrmSubscribeDetail.MaterialStatusEnum.欠料.name());
            search.addTabs(map);
            // 生产单号
            StringField fdTBNo = new StringField(search, "生产单号", "tbNo");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll fills the order-number field from the request or the buffer. That value
            // becomes OrdNo_ for the detail search and for several toolbar links.
            search.readAll();

            // 读取数据
            DataRow headIn = new DataRow();
            headIn.setValue("OrdNo_", fdTBNo.getString());
            // On the shortage tab IsShortage is added, so the service returns only lines that lack
            // material.
            if (type == TFrmSubscribeDetail.MaterialStatusEnum.欠料) {
                headIn.setValue("IsShortage", true);
            }
            ServiceSign svr = ManufactureServices.TAppSubscribeDetail.search.callLocal(this, headIn);
            if (svr.isFail()) {
                view.setMessage(svr.message());
                return view;
            }
            DataSet dataOut = svr.dataOut();
            DataRow dataHead = dataOut.head();
            // 是否统计转调拨数量
            boolean fromDB = dataHead.getBoolean("fromDB");
            buff.setValue("fromDB", fromDB);
            if (fromDB) {
                view.addScriptFunction(html -> {
                    // Copies the suggested transfer quantity TransNum into the editable TransNum_
                    // input for every row shown as 待转采购, using the same row walk and edit marking
                    // as the purchase copy scripts.
                    html.print("function copytransNumTotransNum_() {");
                    html.print("    showMsg('');");
                    html.print("    var rows;");
                    html.print("    var i = 1;");
                    // 是否是手机端
                    html.print("    if(isPhone()){");
                    html.print("        rows = $('.scrollArea li');");
                    html.print("        i=0;");// 从0开始
                    html.print("    } else {");
                    html.print("        rows = $('.dbgrid tr');");
                    html.print("    }");
                    html.print("    for (i; i < rows.length; i++) {");
                    html.print("        var row = new GridRow(rows[i]);");
                    html.print("        if (row.get('PurStatus_') == '待转采购'){");
                    html.print("            $(rows[i]).attr('role', 'edit');");
                    html.print("            $(rows[i]).find('input[name=TransNum_]').val(row.get('TransNum'));");
                    html.print("        }");
                    html.print("    }");
                    html.print("    showMsg('建议调拨复制到调拨数量,操作成功！');");
                    html.print("}");
                });
                view.appendContent(html -> {
                    // 调拨单
                    html.println("<div id='createAH' style='display: none;'>");
                    html.println("<br/>");
                    html.println("<div>");
                    html.println("<input type='hidden' id='newRDCode' name='newRDCode'/>");
                    html.println("收发类别名称：<input id='newRDName' name='newRDName'");
                    html.println("readonly='readonly' placeholder='请点击选择收发类别' />");
                    html.println("<span>");
                    html.println("<a href=\"javascript:showReceiveDispatchDialog('newRDCode,newRDName')\">");
                    html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                    html.println("</a>");
                    html.println("</span>");
                    html.println("</div>");
                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<button onclick='submitAH()'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            // The purchase date is shown read-only and only when the head carries PurDate_;
            // otherwise the field stays empty.
            AbstractField fdOutDate = new StringField(search, "采购交期", "PurDate_").setReadonly(true);
            if (dataHead.hasValue("PurDate_"))
                search.current().setValue(fdOutDate.getField(), dataHead.getFastDate("PurDate_").getDate());

            // 主体table
            UIForm aform = new UIForm(view.getContent());
            aform.setId("form2");
            // form2 is the form the batch actions post. Its hidden tbNo, deptCode and RDCode are
            // read by createAH and createPur, with deptCode and RDCode filled by the dialogs
            // above.
            aform.addHidden("tbNo", view.getValue(buff, "tbNo"));
            aform.addHidden("deptCode", "");// 用于修改采购单部门
            aform.addHidden("RDCode", "");// 用于生成调拨单
            // 明细
            DataGrid grid = new DataGrid(aform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines of an order on one page, so check-all and the
            // copy scripts reach every row.
            grid.getPages().setPageSize(10000);
            AbstractField it = new ItField(grid);
            AbstractField fdSelect = new StringField(grid, "选择", "select", 2).setAlign("center").setReadonly(true);
            fdSelect.setShortName("");
            // Each checkbox value is "PartCode`ReqNum_`OrdIt_", for example "A01`12.5`3".
            // createPur needs all three parts and reads the quantity from the second;
            // updatePurFlag and updateFinish read the first and third; createAH reads only the
            // part code. The quantity is the value at render time.
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                        record.getString("PartCode_"), record.getString("ReqNum_"),
                        record.getInt("OrdIt_"));
            });
            StringField col17 = new StringField(grid, "订序", "OrdIt_");
            if (enableMakelistbByIt)
                col17.setWidth(3).setAlign("center");
            StringField col9 = new StringField(grid, "采购状态", "PurStatus_", 5);
            // 0 shows 待转采购, 1 shows 已转采购, and any other value, 2 included, shows 不需采购.
            col9.createText(((record, html) -> {
                String text = "";
                int purStatus = record.getInt("PurStatus_");
                if (purStatus == 0) {
                    text = "待转采购";
                } else if (purStatus == 1) {
                    text = "已转采购";
                } else {
                    text = "不需采购";
                }
                html.println("%s", text);
            }));
            RadioField col11 = new RadioField(grid, "结案状态", "Finish_", 5);
            col11.add(new String[]{"未结案", "自动结案", "手动结案"});

            StringField col13 = new StringField(grid, "商品料号", "PartCode_", 5);
            // 指定帐套显示商品类别
            AbstractField col12 = null;
            // The combined category column is shown only for account sets 184022, 184009, 240001
            // and 911001. It is also needed by the JS kit check, which reads Class1_.
            if ("184022".equals(getCorpNo())
                    || "184009".equals(getCorpNo())
                    || "240001".equals(getCorpNo())
                    || "911001".equals(getCorpNo())) {
                col12 = new StringField(grid, "商品类别", "Class1_", 6);
                // The category text joins the non-empty levels with hyphens. For example, classes
                // 原材料, 套件 and an empty third level give 原材料-套件, the text that the highlight and
                // copy scripts look for.
                col12.createText(((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_")))
                        partClass1 += "-" + record.getString("Class2_");
                    if (!"".equals(record.getString("Class3_")))
                        partClass1 += "-" + record.getString("Class3_");
                    html.print(partClass1);
                }));
            }
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            AbstractField col3 = new StringField(grid, "单位", "Unit_", 3).setShortName("");
            AbstractField col14 = null;
            AbstractField col4;
            // When transfers are tracked, stock comes from the subcontract warehouse (DStock_ and
            // available DepStock_); otherwise the plain current stock column is used.
            if (fromDB) {
                col4 = new DoubleField(grid, "委外仓库存", "DStock_", 4);
                col14 = new DoubleField(grid, "委外仓可用库存", "DepStock_", 4);
            } else {
                col4 = new DoubleField(grid, "当前库存", "Stock_", 4);
            }
            // The need quantity is editable in the grid, and updateData sends NeedNum_ with each
            // edited row.
            AbstractField col5 = new DoubleField(grid, "需求数量", "NeedNum_", 4).setReadonly(false);
            AbstractField col15 = null;
            DoubleField col16 = null;
            if (fromDB) {
                col15 = new DoubleField(grid, "建议调拨", "TransNum", 4);
                col16 = new DoubleField(grid, "调拨数量", "TransNum_", 4);
                col16.setReadonly(false);
            }
            // ReqNum 建议采购 ReqNum_ 请购数量
            // 由插件往grid添加字段
            ArrayList<AbstractField> list = new ArrayList<>();
            // Plugins may append grid fields here and add them to list. On PC, list is later
            // handed to the column manager as the extra columns.
            pluginsList.forEach(plugin -> {
                plugin.modifyPur_attachGrid(grid, false, list);
            });

            // 建议采购
            DoubleField col10 = new DoubleField(grid, "建议采购", "ReqNum", 4);
            // The suggested purchase quantity links to the part's MRP page, so the user can see
            // how the suggestion was derived.
            col10.createUrl((record, url) -> {
                url.setSite("PartInfoMRP").putParam("code", record.getString("PartCode_"));
            });
            DoubleField col6 = new DoubleField(grid, "请购数量", "ReqNum_", 4);
            col6.setReadonly(false);
            // onGridEdit marks the row as edited, so the save action includes this row's new
            // request quantity.
            col6.getEditor().setOnUpdate("onGridEdit(this)");
            DoubleField col7 = new DoubleField(grid, "消呆数量", "DullAdd_", 4);
            DoubleField col8 = new DoubleField(grid, "备用数量", "DullDel_", 4);
            AbstractField opera = new OperaField(grid).setShortName("");
            // The operation link opens updatePlanNum for the exact line, identified by order
            // number, part code and order line.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmPurPlan.updatePlanNum");
                url.putParam("tbNo", record.getString("OrdNo_"));
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("ordIt", record.getString("OrdIt_"));
            });

            AbstractField opera2 = null;
            // A replace link appears only on the shortage tab. It opens replacePart with the same
            // three keys.
            if (type == TFrmSubscribeDetail.MaterialStatusEnum.欠料) {
                // 替换
                opera2 = new OperaField(grid).setShortName("").setValue("替换").createUrl(((ds, url) -> {
                    url.setSite("TFrmPurPlan.replacePart")
                            .putParam("ordNo", ds.getString("OrdNo_"))
                            .putParam("partCode", ds.getString("PartCode_"))
                            .putParam("ordIt", ds.getString("OrdIt_"));
                }));
            }

            // line设置
            // 手机端
            if (getClient().isPhone()) {
                // Phone rows are list items, not grid inputs, so the editable fields are
                // hand-written inputs that call onGridEdit_phone. The role attributes let the
                // phone scripts read values by name.
                col5.createText((record, html) -> {
                    String input = "<input type='text' name='NeedNum_' role='NeedNum_' value='%s' style='width: 5em' onclick='this.select()'" +
                            "oninput='onGridEdit_phone(this)')/>";
                    html.println(input, record.getString("NeedNum_"));
                });
                col6.createText((record, html) -> {
                    String input = "<input type='text' name='%s' role='%s' value='%s' style='width: 5em' onclick='this.select()'" +
                            "oninput='onGridEdit_phone(this)')/>";
                    html.println(input, col6.getField(), col6.getField(), record.getString("ReqNum_"));
                });
                col9.createText((record, html) -> {
                    String text = "";
                    int purStatus = record.getInt("PurStatus_");
                    if (purStatus == 0) {
                        text = "待转采购";
                    } else if (purStatus == 1) {
                        text = "已转采购";
                    } else {
                        text = "不需采购";
                    }
                    html.println("<span role='%s'>%s</span>", col9.getField(), text);
                });
                col10.createText((record, html) -> {
                    html.println("<span role='%s'>%s</span>", col10.getField(), record.getDouble(col10.getField(), -4));
                });
                col13.createText(((record, html) -> {
                    html.println("<span role='%s'>%s</span>", col13.getField(), record.getString(col13.getField()));
                }));
                col17.createText(((record, html) -> {
                    html.println("<span role='%s'>%s</span>", col17.getField(), record.getString(col17.getField()));
                }));
                // Phone layout: the first line holds checkbox, row number, description, unit and
                // the operations. The remaining lines pair fields in small tables, and the two
                // transfer lines appear only when fromDB is set.
                grid.addLine().addItem(fdSelect, it, col2, col3, opera, opera2);
                grid.addLine().addItem(col13, col17).setTable(true);
                grid.addLine().addItem(col9, col11).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                if (fromDB)
                    grid.addLine().addItem(col15, col16).setTable(true);
                if (fromDB)
                    grid.addLine().addItem(col14).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                // On phones the category line is added only for account set 184022, one of the
                // sets for which col12 was created above, so col12 is not null here.
                if ("184022".equals(getCorpNo())) {
                    grid.addLine().addItem(col12).setTable(true);
                }
                // Second plugin call, made only on phones, with isPhone true and no column list.
                pluginsList.forEach(plugin -> plugin.modifyPur_attachGrid(grid, true, null));
            } else {
                // pc端
                if (col12 != null) // 商品类别
                    list.add(col12);
                // 通过表格管理器设置需要自定义的字段
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // On PC the visible columns and their order come from the saved layout stored
                // under "TFrmPurPlan.modifyPur", the same key that setCustomGrid edits. Plugin
                // columns and the category column are passed as optional extras.
                gcm.loadFromMongo("TFrmPurPlan.modifyPur", list, true);
            }

            // 工具条
            UIToolbar toolbar = view.getToolBar(this);
            {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("在此对采购订单进行导入BOM表及生成采购订单，可对需求数量及请购数量进行修改");
                // Account set 224023 also sees the order's product description and remark in the
                // help panel.
                if ("224023".equals(getCorpNo())) {
                    section.addLine(String.format("产品名称：%s", dataHead.getString("DescSpec")));
                    section.addLine(String.format("备注：%s", dataHead.getString("Remark_")));
                }
            }
            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption("批次操作");
            // The second argument, 2 or 0, is the status that updatePurFlag or updateFinish writes
            // for every checked line; it reaches them as the opera parameter.
            section.addUrl().setName("标识为不需采购").setSite("javascript:submitForm('form2','2','TFrmPurPlan.updatePurFlag')");
            section.addUrl().setName("标识为待转采购").setSite("javascript:submitForm('form2','0','TFrmPurPlan.updatePurFlag')");
            section.addUrl().setName("标识为手动结案").setSite("javascript:submitForm('form2','2','TFrmPurPlan.updateFinish')");
            section.addUrl().setName("标识为未结案").setSite("javascript:submitForm('form2','0','TFrmPurPlan.updateFinish')");
            if (!enableMakelistbByIt)
                section.addUrl().setName("建议采购->请购数量").setSite("javascript:copyReqNumToReqNum_('%s')", getCorpNo())
                        .setTitle("将建议采购栏位的值赋到请购数量栏位的值");
            section.addUrl().setName("需求数量->请购数量").setSite("javascript:copyNeedNumToReqNum_('%s')", getCorpNo())
                    .setTitle("将需求数量栏位的值赋到请购数量栏位的值");
            if (fromDB)
                section.addUrl().setName("建议调拨->调拨数量").setSite("javascript:copytransNumTotransNum_()")
                        .setTitle("将需求数量栏位的值赋到请购数量栏位的值");
            // Account set 214007 gets a stock refresh link, which runs updateStock for the order
            // in the search field and returns here.
            if ("214007".equals(getCorpNo()))
                section.addUrl().setName("更新当前库存").setSite("TFrmPurPlan.updateStock").putParam("tbNo", fdTBNo.getString());
            section.addUrl().setName("排产计划").setSite("TFrmMakePlan.modifyMake")
                    .putParam("tbNo", fdTBNo.getString()).setTarget("_blank");

            // 设置自定义字段
            if (!getClient().isPhone())
                section.addUrl().setName("表格自定义").setSite("TFrmPurPlan.setCustomGrid");

            // 导出接口
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the search service id and its export key. export() then
            // queues the Excel job under this page's name.
            section2.addUrl().setName("导出到XLS文件")
                    .setSite(String.format("TFrmPurPlan.export?service=%s&exportKey=%s", svr.id(), svr.getExportKey()));

            // Check-all, order creation and save are offered only when the order has lines.
            if (!dataOut.eof()) {
                footer.setCheckAllTargetId("items");
                // 由采购决定采购部门
                if ("164003".equals(getCorpNo()) || "184022".equals(getCorpNo())) {
                    footer.addButton((getClient().isPhone() ? "转单" : "生成订单"), "javascript:createDA()");
                } else {
                    footer.addButton((getClient().isPhone() ? "转单" : "生成订单"), "javascript:submitDA()");
                }
                if (getClient().isPhone()) {
                    footer.addButton("保存", "javascript:saveTran_phone('TFrmPurPlan.updateData',this)");
                } else {
                    footer.addButton("保存", "javascript:updateData('TFrmPurPlan.updateData')");
                }
                // 调拨单
                if (fromDB) {
                    // The target warehouse for transfer orders is kept in the buffer because
                    // createAH reads it from there and refuses to run when it is empty.
                    buff.setValue("tarWHCode", dataOut.head().getString("WHCode_"));
                    // 由采购决定调入仓别
                    if ("224023".equals(getCorpNo()))
                        footer.addButton("生成调拨单", "javascript: createAH()");
                    else
                        footer.addButton("生成调拨单", "javascript: submitForm('form2', '', 'TFrmPurPlan.createAH')");
                }
            }
            pluginsList.forEach(item -> item.modifyPur_attachFooter(this, footer, dataOut));

            // 设置请购购物车功能
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Records this order number and its line count as the current MB shopping target.
            // appendBody later reads the order number back to know where picked items go.
            shop.write(TBType.MB, view.getValue(buff, "tbNo"), dataOut.size());

            // 显示消息
            String msg = view.getValue(buff, "msg");
            if (!"".equals(msg)) {
                view.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return view;
    }

    @Override
    public IPage export() throws WorkingException {
        // Queues an Excel export of the modifyPur grid, keyed by the same name under which the
        // column layout is stored.
        return new ExportExcelQueue(this).export("TFrmPurPlan.modifyPur", "TFrmPurPlan.modifyPur");
    }

    /**
     * Asks the service to refresh stock for the buffered order, stores success or failure as the
     * one-shot msg, and redirects to modifyPur with the same tbNo.
     */
    public IPage updateStock() {
        JspPageDialog view = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            // 依据参数，获取 tbNo 值
            String tbNo = view.getValue(buff, "tbNo");
            ServiceSign svr1 = ManufactureServices.TAppSubscribeDetail.updateStock.callLocal(this, DataRow.of("OrdNo_", tbNo));
            if (svr1.isFail())
                buff.setValue("msg", svr1.message());
            else
                buff.setValue("msg", "库存更新完成！");
            return new RedirectPage(this, "TFrmPurPlan.modifyPur?tbNo=" + tbNo);
        }
    }

    /**
     * Detail page for one line. It reads tbNo, partCode and ordIt through this page's own buffer,
     * so the form's post-back, whose action URL has no parameters, still finds the same line. When
     * submitted, it saves the edited need and request quantities through updateNeedNum.
     */
    public IPage updatePlanNum() {
        UICustomPage view = new UICustomPage(this);
        UIHeader header = view.getHeader();
        header.addLeftMenu(TFrmPurPlan.class.getSimpleName(), "采购计划");
        header.addLeftMenu("TFrmPurPlan.modifyPur", "修改");
        header.setPageTitle("内容");
        String tbNo;
        String partCode;
        String ordIt;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.updatePlanNum")) {
            // 依据参数，获取 tbNo 值
            tbNo = view.getValue(buff, "tbNo");
            partCode = view.getValue(buff, "partCode");
            ordIt = view.getValue(buff, "ordIt");
        }
        UIFormVertical search = new UIFormVertical(view.getContent());
        search.setId("search");
        search.setAction("TFrmPurPlan.updatePlanNum");
        ServiceSign svr1 = ManufactureServices.TAppSubscribeDetail.search.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "PartCode_", partCode, "OrdIt_", ordIt));
        if (svr1.isFail()) {
            view.setMessage(svr1.message());
            return view;
        }
        DataSet dataOut = svr1.dataOut();
        if (dataOut.eof()) {
            // The part code comes from the request, so it is HTML-escaped before going into the
            // message.
            view.setMessage(String.format("没能找到partCode=%s的单身数据", escapeHtml(partCode)));
            return view;
        }
        // 底部工具条
        UIFooter footer = view.getFooter();
        // Save and delete are offered only while Finish_ is 0. A line that is closed,
        // automatically or by hand, is read-only here, and the replace link below is also left
        // out.
        if (dataOut.getInt("Finish_") == 0) {
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
            // The values are URL-encoded so that part codes containing &, spaces or non-ASCII
            // characters survive in the query string.
            footer.addButton("删除", String.format("TFrmPurPlan.deleteMakeList?partCode=%s&ordIt=%s", encodeParam(partCode),
                    encodeParam(ordIt)));
        }
        search.setRecord(dataOut.current());
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        // 第1行
        new StringField(search, "订单编号", "OrdNo_").setReadonly(true);
        if (enableMakelistbByIt)
            new StringField(search, "订序", "OrdIt_").setReadonly(true);
        // 品名规格 只读信息 把信息手动拼一下即可
        new StringField(search, "品名规格", "DescSpec").createText(((record, html) -> {
            html.print(record.getString("Desc_"));
            if (!"".equals(record.getString("Spec_")))
                html.print(",%s", record.getString("Spec_"));
        })).setReadonly(true);
        // 第2行
        new DoubleField(search, "最小安全库存", "WarnNum_").setReadonly(true);
        new DoubleField(search, "待出货量", "OrdNum_").setReadonly(true);
        // 第3行
        new DoubleField(search, "待领料量", "PlanNum_").setReadonly(true);
        new DoubleField(search, "当前库存", "Stock_").setReadonly(true);
        // 第4行
        new DoubleField(search, "待进货量", "PurNum_").setReadonly(true);
        new DoubleField(search, "待生产量", "SumMakeNum_").setReadonly(true);
        // 第5行
        new StringField(search, "单位包装量", "BoxNum_").setReadonly(true);
        new StringField(search, "最大安全库存", "MaxStock_").setReadonly(true);
        // 第6行
        AbstractField col1 = new DoubleField(search, "建议采购", "ReqNum").setReadonly(true);
        // The suggested-purchase label becomes a link to the part's MRP page for the part code of
        // this line.
        col1.setName(String.format("<a href='PartInfoMRP?code=%s'>%s</a>", dataOut.getString("PartCode_"), col1.getName()));
        new StringField(search, "单位", "Unit_").setReadonly(true);
        new DoubleField(search, "需求数量", "NeedNum_", 3);
        new DoubleField(search, "请购数量", "ReqNum_", 3);
        // 第7行
        new DoubleField(search, "消呆数量", "DullAdd_", 3).setReadonly(true);
        new DoubleField(search, "备用数量", "DullDel_", 3).setReadonly(true);
        // readAll returns non-null only on a post-back. The edited values are copied into the
        // loaded record, and the whole record is sent as a one-line DataSet with OrdNo_ in the
        // head, the same shape updateData uses.
        if (search.readAll() != null) {
            dataOut.copyRecord(search.current());
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", dataOut.getString("OrdNo_"));
            dataIn.append().copyRecord(dataOut.current());
            ServiceSign svr2 = ManufactureServices.TAppMakePlan.updateNeedNum.callLocal(this, dataIn);
            if (svr2.isFail())
                view.setMessage(svr2.message());
            else
                view.setMessage("保存成功!");
        }
        // 工具条
        UIToolbar toolbar = view.getToolBar(this);
        PageHelp.get(toolbar, "TFrmPurPlan.updatePlanNum");
        if (dataOut.getInt("Finish_") == 0) {
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("材料替换")
                    .setSite("TFrmPurPlan.replacePartCode")
                    .putParam("ordNo", tbNo)
                    .putParam("partCode", partCode)
                    .putParam("ordIt", ordIt);
        }
        return view;
    }

    // 料号替换
    public IPage replacePartCode() {
        UICustomPage view = new UICustomPage(this);
        UIHeader header = view.getHeader();
        header.addLeftMenu("TFrmPurPlan.updatePlanNum", "采购计划详情");
        header.setPageTitle("材料替换");

        // 工具条
        UIToolbar toolbar = view.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("选择当前料号可替换的材料进行替换");
        }
        // 底部工具条
        UIFooter footer = view.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("替换", "javascript:submitForm('form2')");
        footer.addButton("增加", "TFrmPurPlan.selectReplaceProduct");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.replacePartCode")) {
            view.addScriptFile("js/report/TFrmPurPlan.js");
            // 增加js脚本
            view.addScriptCode(html -> html.print("trCheck();"));
            String partCode = view.getValue(buff, "partCode");
            String ordNo = view.getValue(buff, "ordNo");
            String ordIt = view.getValue(buff, "ordIt");
            ServiceSign svr1 = ManufactureServices.TAppSubscribeDetail.search.callLocal(this,
                    DataRow.of("OrdNo_", ordNo, "PartCode_", partCode, "OrdIt_", ordIt));
            if (svr1.isFail()) {
                view.setMessage(svr1.dataOut().message());
                return view;
            }
            DataSet data = svr1.dataOut();
            // 查询条件
            UIFormHorizontal search = view.createSearch(buff);
            // 第一行
            new StringField(search, "订单单号", "OrdNo_").setReadonly(true);
            if (EnableMakelistbByIt.isOn(this))
                new StringField(search, "订单单序", "OrdIt_").setReadonly(true);
            // 第二行
            new StringField(search, "主商品编号", "Code_").setReadonly(true);
            new StringField(search, "品名规格", "Desc_").setReadonly(true);
            // 第三行
            new StringField(search, "需求数量", "NeedNum_").setReadonly(true);
            new StringField(search, "已领数量", "TakeNum_").setReadonly(true);
            // 第四行
            new StringField(search, "可替换数量", "ReNum_").setReadonly(true);
            search.current().setValue("OrdNo_", ordNo);
            search.current().setValue("Code_", partCode);
            search.current().setValue("OrdIt_", ordIt);
            search.current().setValue("Desc_", data.getString("Desc_") + " " + data.getString("Spec_"));
            search.current().setValue("NeedNum_", data.getDouble("NeedNum_"));
            search.current().setValue("TakeNum_", data.getDouble("TakeNum_"));
            // The replaceable quantity is need minus already taken; for example, need 10 with 4
            // taken gives 6.
            search.current().setValue("ReNum_", data.getDouble("NeedNum_") - data.getDouble("TakeNum_"));
            search.getButtons();
            search.readAll();

            // Substitutes come from the part-replacement registry for the main part code only, not
            // tied to the order line.
            ServiceSign svr = StockServices.SvrPartReplace.search.callLocal(this, DataRow.of("PartCode_", partCode,
                    "Disable_", true));
            if (svr.isFail()) {
                view.setMessage(svr.dataOut().message());
                return view;
            }
            DataSet dataOut = svr.dataOut();
            // 主体table
            UIForm form2 = new UIForm(view.getContent());
            form2.setId("form2");
            form2.setAction("TFrmPurPlan.replace");
            form2.addHidden("partCode", partCode);
            form2.addHidden("ordNo", ordNo);
            form2.addHidden("ordIt", ordIt);
            // redirectPage tells replace() where to send the user on an error and which page
            // buffer gets the message.
            form2.addHidden("redirectPage", "TFrmPurPlan.replacePartCode");
            // 明细
            DataGrid grid = view.createGrid(form2, dataOut);
            AbstractField it = new ItField(grid);
            StringField fdSelect = new StringField(grid, "选择", "select", 2);
            fdSelect.setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The checkbox value is "RePartCode`0". replace() reads the text after the
                // backquote as the quantity and sums these into the total.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`0\"/>",
                        record.getString("RePartCode_"));
            });
            StringField col1 = new StringField(grid, "品牌", "Brand_", 5);
            StringField col2 = new StringField(grid, "类别", "Class", 6);
            col2.createText(((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_")))
                    html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"),
                            record.getString("Class3_"));
                else if (!Utils.isEmpty(record.getString("Class2_")))
                    html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                else
                    html.print("%s", record.getString("Class1_"));
            }));
            // Adds a plain column showing the substitute's part code, next to the linked
            // description built below.
            new StringField(grid, "RePartCode_", "RePartCode_");
            StringField col3 = new StringField(grid, "品名规格", "RePartCode", 12);
            // Links the description to PartInfo for the substitute part, opened in a new window,
            // followed by the spec text.
            col3.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("RePartCode_"));
                url.setTarget("_blank");
                html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(),
                        record.getString("ReDesc_"), record.getString("ReSpec_"));
            });
            StringField col4 = new StringField(grid, "单位", "ReUnit_", 4);
            DoubleField col6 = new DoubleField(grid, "当前库存", "Stock_");
            DoubleField col5 = new DoubleField(grid, "替换数量", "ReplaceNum_");
            col5.setReadonly(false);
            col5.getEditor().setOnUpdate("changeReplaceNum()");
            // 手机端 显示内容处理
            if (getClient().isPhone()) {
                // On phones the quantity input carries the substitute's part code in data-num_ and
                // calls changeReplaceNum_phone on input.
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'" +
                            "data-num_='%s' oninput='changeReplaceNum_phone(this)' />";
                    html.println(input, col5.getField(), record.getString(col5.getField()),
                            record.getString("RePartCode_"));
                });
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
            // 显示消息
            String msg = view.getValue(buff, "msg");
            if (!"".equals(msg)) {
                view.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return view;
    }

    // 选择可替换的材料
    public IPage selectReplaceProduct() {
        UICustomPage view = new UICustomPage(this);
        UIHeader header = view.getHeader();
        header.addLeftMenu("TFrmPurPlan.replacePartCode", "材料替换");
        header.setPageTitle("增加可替换材料");

        // 工具条
        UIToolbar toolbar = view.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("选择替换商品信息");
        }

        try (MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.replacePartCode");) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmPurPlan.selectReplaceProduct")) {
                String partCode = view.getValue(buffR, "partCode");
                // 底部
                UIFooter footer = view.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton("增加", "javascript:submitForm('form2')");
                // 增加js脚本
                view.addScriptCode(html -> html.print("trCheck();"));
                // 构建查询条件
                VuiForm search = new VuiForm(view.getContent());
                search.action("TFrmPurPlan.selectReplaceProduct").buffer(buff).dataRow(new DataRow()).strict(false);

                // 所有额外输入项 额外字段添加分组 方便根据组别配置显示
                int display = ViewDisplay.默认隐藏.ordinal();
                // 手机端查询模板
                search.templateId(getClass().getSimpleName() + "_selectReplaceProduct_search");
                // As on the list page, phones use a template that hides most conditions by
                // default, and PC uses its own template with the "选择显示" mode.
                if (!isPhone()) {
                    // PC端推荐项 查询条件 默认显示推荐项
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(getClass().getSimpleName() + "_selectReplaceProduct_search_pc");
                }
                // 所有查询条件
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // 商品搜索
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("商品搜索", "SearchText_").autofocus(true), "maxRecord"));
                // 默认展示500条
                search.dataRow().setValue("maxRecord", 500);
                // 品名搜索
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                // 规格搜索
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                // 品牌搜索
                search.addBlock(formStyle.getString("品牌搜索", "Brand_")).display(display);
                // 商品类别
                search.addBlock(formStyle.getString("商品类别", "PartClass_").placeholder("请点击选择大类")
                        .dialog(new String[]{DialogConfig.showProductClassDialog()}).readonly(true));
                // 库存
                search.addBlock(formStyle.getBoolean("库存大于零", "stock")).display(display);

                // loadConfig runs before readAll, so the saved block layout is in place when the
                // request values are read.
                search.loadConfig(this);
                // 读取条件输入值
                search.readAll(getRequest(), "submit");

                // The whole search row, conditions and cap together, is the service input; on
                // failure, only the message is shown.
                ServiceSign svr = StockServices.SvrPartReplace.searchPartinfo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    view.setMessage(svr.dataOut().message());
                    return view;
                }

                // 主体table
                UIForm form2 = new UIForm(view.getContent());
                form2.setId("form2");
                // Checked part codes and the main part code post to appendReplacePartCode.
                form2.setAction("TFrmPurPlan.appendReplacePartCode");
                form2.addHidden("partCode", partCode);
                DataSet dataOut = svr.dataOut();
                // 明细
                DataGrid grid = view.createGrid(form2, dataOut);
                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s\"/>",
                            record.getString("PartCode_"));
                });
                AbstractField it = new ItField(grid);
                StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
                StringField col2 = new StringField(grid, "类别", "Class", 6);
                col2.createText(((record, html) -> {
                    if (!Utils.isEmpty(record.getString("Class3_")))
                        html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"),
                                record.getString("Class3_"));
                    else if (!Utils.isEmpty(record.getString("Class2_")))
                        html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                    else
                        html.print("%s", record.getString("Class1_"));
                }));
                StringField col3 = new StringField(grid, "商品编号", "PartCode_", 5);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col6 = new DoubleField(grid, "库存", "Stock_");
                // Only phones get the explicit multi-line layout; on PC the grid shows its columns
                // in the order they were created.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col4);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
                // 显示消息
                String msg = view.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    view.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return view;
    }

    /**
     * 批量添加可替换的材料
     */
    public IPage appendReplacePartCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.selectReplaceProduct");
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmPurPlan.replacePartCode");) {
            String[] items = getRequest().getParameterValues("tbNos");
            // Nothing checked: no service call, just a message and a return to the picker.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请勾选需要新增的替换材料");
                return new RedirectPage(this, "TFrmPurPlan.selectReplaceProduct");
            }
            String partCode = getRequest().getParameter("partCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("PartCode_", partCode);
            for (var item : items) {
                dataIn.append();
                dataIn.setValue("RePartCode_", item);
            }
            ServiceSign svr = StockServices.SvrPartReplace.appendReplacePartCode.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPurPlan.selectReplaceProduct");
            } else {
                buffR.setValue("msg", "替换商品添加成功！");
                return new RedirectPage(this, "TFrmPurPlan.replacePartCode");
            }
        }
    }

    // 材料替换
    public IPage replace() {
        String redirectPage = getRequest().getParameter("redirectPage");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur");
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     redirectPage)) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buffR.setValue("msg", "请先勾选替换的材料");
                return new RedirectPage(this, redirectPage);
            }
            String ordNo = getRequest().getParameter("ordNo");
            String ordIt = getRequest().getParameter("ordIt");
            String partCode = getRequest().getParameter("partCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", ordNo)
                    .setValue("OrdIt_", ordIt)
                    .setValue("PartCode_", partCode);
            double total = 0;
            // Each item is "RePartCode`ReplaceNum" (an item without a quantity counts as 0). The head carries
            // the total. Example: items with 3 and 5 give ReplaceNum_ 8.
            for (var item : items) {
                String[] str = item.split("`");
                dataIn.append();
                dataIn.setValue("RePartCode_", str[0]);
                dataIn.setValue("ReplaceNum_", str.length > 1 ? str[1] : 0);
                total += dataIn.getDouble("ReplaceNum_");
            }
            dataIn.head().setValue("ReplaceNum_", total);
            // IsDelete_ true is always sent with the replacement request, whichever page posted
            // it.
            dataIn.head().setValue("IsDelete_", true);
            ServiceSign svr = StockServices.SvrPartReplace.replacePart.callLocal(this, dataIn);
            if (svr.isFail()) {
                buffR.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, redirectPage);
            }
            buff.setValue("msg", "商品替换完成！");
            return new RedirectPage(this, "TFrmPurPlan.modifyPur").put("tbNo", ordNo);
        }
    }

    /**
     * 数据保存
     *
     * @throws IOException
     */
    public Object updateData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // 获取 URL 的参数值
        String val = getRequest().getParameter("data");
        // 将参数值转换为 DataSet 数据集
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        boolean fromDB = false;
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            // 检查单号是否为空
            tbNo = buff.getString("tbNo");
            // The error is written straight to the response and null is returned; only the success
            // path returns a JsonPage.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            fromDB = buff.getBoolean("fromDB");
        }
        // The lock name combines the corp number with DA, so saves for the same account set run
        // one at a time. If the lock is not granted within the 3000 wait, the locker's message is
        // returned, and try-with-resources releases the lock when the block ends.
        try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA")) {
            // 加锁后再操作
            if (!locker.requestLock("采购计划", 3000)) {
                rm.setMessage(locker.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // Only these five fields are copied from each posted row; anything else in the JSON is
            // dropped before the service call.
            String[] myArray = new String[]{"OrdIt_", "PartCode_", "NeedNum_", "ReqNum_", "TransNum_"};
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", tbNo);
            dataIn.head().setValue("fromDB", fromDB);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), myArray);
            }
            // The same service updatePlanNum uses, here with many rows and the fromDB flag in the
            // head.
            ServiceSign svr = ManufactureServices.TAppMakePlan.updateNeedNum.callLocal(this, dataIn);
            // 返回提示消息
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
        }
        return new JsonPage(this).setData(rm);
    }

    // 导入BOM
    public IPage importBOM() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            ServiceSign svr = ManufactureServices.TAppMakePlan.createMakeList.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo"),
                            "fromDB", buff.getBoolean("fromDB")));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "BOM导入成功！");
            return new RedirectPage(this, "TFrmPurPlan.modifyPur");
        }
    }

    // 底部添加商品
    @Override
    public void appendBody(JspPageDialog view, ShoppingHandle sh, List<ShopRecord> items) {
        try {
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The target order is the one modifyPur last recorded for MB, not a request parameter.
            String tbNo = shop.read(TBType.MB).getTbNo();
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", tbNo);
            for (var item : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", item.getPartCode());
                dataIn.setValue("NeedNum_", item.getNum());
                dataIn.post();
            }
            ServiceSign svr1 = ManufactureServices.TAppMakePlan.appendMakeList.callLocal(this, dataIn);
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }
            // The second search exists only to count lines. Its size updates both the handler and
            // the stored shopping record.
            ServiceSign svr2 = ManufactureServices.TAppSubscribeDetail.search.callLocal(this,
                    DataRow.of("OrdNo_", tbNo));
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(svr2.dataOut().size());
            // 写入sessionData
            shop.write(TBType.MB, tbNo, svr2.dataOut().size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 删除
    public IPage deleteMakeList() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            DataRow headIn = new DataRow();
            headIn.setValue("OrdNo_", buff.getString("tbNo"));
            headIn.setValue("PartCode_", getRequest().getParameter("partCode"));
            headIn.setValue("OrdIt_", getRequest().getParameter("ordIt"));
            ServiceSign svr = ManufactureServices.TAppMakePlan.deleteMakeList.callLocal(this, headIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "TFrmPurPlan.modifyPur");
        }
    }

    // 标识待转采购或者不需采购
    public IPage updatePurFlag() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要标识的商品！");
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            String status = getRequest().getParameter("opera");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", buff.getString("tbNo"));
            for (var item : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", item.split("`")[0]);
                if (item.split("`").length < 3) {
                    buff.setValue("msg", "单序不允许为空！");
                    return new RedirectPage(this, "TFrmPurPlan.modifyPur");
                }
                dataIn.setValue("OrdIt_", item.split("`")[2]);
                dataIn.setValue("PurStatus_", status);
            }
            ServiceSign svr = ManufactureServices.TAppMakePlan.updatePurFlag.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "操作成功！");
            return new RedirectPage(this, "TFrmPurPlan.modifyPur");
        }
    }

    // 标识结案或者未结案
    public IPage updateFinish() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要标识的商品！");
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            String status = getRequest().getParameter("opera");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", buff.getString("tbNo"));
            for (var item : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", item.split("`")[0]);
                dataIn.setValue("OrdIt_", item.split("`")[2]);
                dataIn.setValue("Finish_", status);
            }
            ServiceSign svr = ManufactureServices.TAppMakePlan.updateFinish.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "操作成功！");
            return new RedirectPage(this, "TFrmPurPlan.modifyPur");
        }
    }

    // 生成调拨单
    public IPage createAH() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            // 报错后，重新查询的连接
            UrlRecord urlRecord = new UrlRecord();
            // This URL, which keeps the posted tbNo, is used only when the target warehouse is
            // missing; the other paths return to plain modifyPur.
            urlRecord.setSite("TFrmPurPlan.modifyPur").putParam("tbNo", getRequest().getParameter("tbNo"));
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要生成调拨单的商品！");
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            // 调入仓别 打开页面带出来的调入仓别不能为空
            String tarWHCode = buff.getString("tarWHCode");
            if (Utils.isEmpty(tarWHCode)) {
                buff.setValue("msg", "未找到调入仓别！");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            // 收发类别
            String RDCode = getRequest().getParameter("RDCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", buff.getString("tbNo"));
            dataIn.head().setValue("tarWHCode", tarWHCode);
            dataIn.head().setValue("RDCode", RDCode);
            for (var item : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", item.split("`")[0]);
            }
            ServiceSign svr = ManufactureServices.TAppSubscribeDetail.createAH.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            StringBuffer msg = new StringBuffer("生成订单成功，订单单号为：");
            DataSet dataOut = svr.dataOut();
            // Each returned TBNo_ becomes a link to its transfer order, opened in a new window.
            for (var rs : dataOut) {
                String tbNo = rs.getString("TBNo_");
                msg.append(String.format("<a href=\"TFrmTranAH.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            }
            buff.setValue("msg", msg.toString());
            return new RedirectPage(this, "TFrmPurPlan.modifyPur");
        }
    }

    // 生成采购单
    public IPage createPur() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.modifyPur")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要生成采购单的商品！");
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            String deptCode = getRequest().getParameter("deptCode");
            // 指定帐套生成采购单需要判断部门
            if (("164003".equals(getCorpNo()) || "184022".equals(getCorpNo()))
                    && (deptCode == null || "".equals(deptCode))) {
                buff.setValue("msg", "部门不允许为空！");
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            // 生成采购单
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", buff.getString("tbNo")).setValue("DeptCode_", deptCode);
            for (String item : items) {
                String[] args = item.split("`");
                if (args.length != 3) {
                    buff.setValue("msg", "料号中有特殊字符或调用错误");
                    return new RedirectPage(this, "TFrmPurPlan.modifyPur");
                }
                // 校验数量是否是数字类型
                if (Utils.isNotNumeric(args[1])) {
                    buff.setValue("msg", "请购数量必须是数字类型");
                    return new RedirectPage(this, "TFrmPurPlan.modifyPur");
                }
                // 查询是否存在相同料号 若存在则累加数量
                if (dataIn.locate("PartCode_", args[0])) {
                    dataIn.setValue("ReqNum_", dataIn.getDouble("ReqNum_") + Double.parseDouble(args[1]));
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", args[0]);
                    dataIn.setValue("ReqNum_", args[1]);
                }
            }
            ServiceSign svr = TradeServices.TAppTranDA.AppendShopingCar.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuffer msg = new StringBuffer("生成订单成功，订单单号为：");
                DataSet dataOut = svr.dataOut();
                for (var rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    // Result numbers are linked by prefix: DA goes to the purchase order page, MK
                    // to the make order page, and anything else to FrmTranDB.modify.
                    if (tbNo.startsWith(TBType.DA.name())) {
                        msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    } else if (tbNo.startsWith(TBType.MK.name())) {
                        msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    } else {// DB-->FrmTranDB.modify
                        msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    }
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmPurPlan.modifyPur");
        }
    }

    /**
     * 打开商品选择页面
     *
     * @return IPage 页面
     * @throws TBNotSupportException 若未支持商品单据类型，则抛出此异常
     */
    public IPage selectProduct() throws TBNotSupportException {
        return SelectPageFactory.get(this, "TFrmPurPlan.selectProduct")
                .exec();
    }

    /**
     * Column layout editor for the modifyPur grid. It saves under the key that modifyPur loads.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmPurPlan", "采购计划");
        page.addMenuPath("TFrmPurPlan.modifyPur", "修改");
        page.setOwnerPage("TFrmPurPlan.modifyPur");
        page.setAction("TFrmPurPlan.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * TFrmPurPlan.createDB
     */
    public IPage createDB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmPurPlan.modifyPur")) {
            String supCode = getRequest().getParameter("supCode");
            String tbNo = buff2.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "缓存出错，请重新查询！");
                return new RedirectPage(this, "TFrmPurPlan");
            }
            if (Utils.isEmpty(supCode)) {
                buff2.setValue("msg", "供应商不能为空！");
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            // 调用服务 TAppTranOD.splitMKDetail
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("SupCode_", supCode);
            dataIn.head().setValue("isDB", true);
            // 获取订货单需要拆跟单的It
            ServiceSign svr = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(message -> buff2.setValue("msg", svr.message())))
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            // 全部It
            while (svr.dataOut().fetch()) {
                dataIn.append();
                dataIn.setValue("It_", svr.dataOut().getInt("It_"));
            }
            ServiceSign svr2 = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr2.isFail(message -> buff2.setValue("msg", message))) {
                return new RedirectPage(this, "TFrmPurPlan.modifyPur");
            }
            StringBuffer msg = new StringBuffer();
            String mkNo = svr2.dataOut().head().getString("TBNo_");
            if (!Utils.isEmpty(mkNo)) {
                msg.append("订单已拆单并生成委外采购订单，单号：");
                // The split order links to the OD page when its number starts with OD, and to the
                // MK page otherwise.
                String tb = mkNo.startsWith(TBType.OD.name()) ? TBType.OD.name() : TBType.MK.name();
                msg.append(String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tb, mkNo, mkNo));
            } else {
                msg.append("订单已生成委外采购订单，单号：");
            }
            DataSet dataOut = svr2.dataOut();
            for (var rs : dataOut) {
                String dbNo = rs.getString("DBNo_");
                msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
            }
            buff2.setValue("msg", msg.toString());
            return new RedirectPage(this, "TFrmPurPlan.modifyPur");
        }
    }

    // 料号替换
    public IPage replacePart() {
        UICustomPage view = new UICustomPage(this);
        UIHeader header = view.getHeader();
        header.addLeftMenu("TFrmPurPlan.modifyPur", "修改");
        header.setPageTitle("材料替换");
        // 工具条
        UIToolbar toolbar = view.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("选择当前料号可替换的材料进行替换");
        }
        // 底部工具条
        UIFooter footer = view.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("替换", "javascript:submitForm('form2')");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPurPlan.replacePart")) {
            view.addScriptFile("js/make/TFrmSubscribeDetail.js");
            // 增加js脚本
            view.addScriptCode(html -> html.print("trCheck();"));
            String partCode = view.getValue(buff, "partCode");
            String ordNo = view.getValue(buff, "ordNo");
            String ordIt = view.getValue(buff, "ordIt");
            ServiceSign svr1 = ManufactureServices.TAppSubscribeDetail.search.callLocal(this,
                    DataRow.of("OrdNo_", ordNo, "PartCode_", partCode, "OrdIt_", ordIt));
            if (svr1.isFail()) {
                view.setMessage(svr1.dataOut().message());
                return view;
            }
            DataSet data = svr1.dataOut();
            // 查询条件
            UIFormHorizontal search = view.createSearch(buff);
            // 第一行
            new StringField(search, "订单单号", "OrdNo_").setReadonly(true);
            if (EnableMakelistbByIt.isOn(this))
                new StringField(search, "订单单序", "OrdIt_").setReadonly(true);
            // 第二行
            new StringField(search, "主商品编号", "Code_").setReadonly(true);
            new StringField(search, "品名规格", "Desc_").setReadonly(true);
            // 第三行
            new StringField(search, "需求数量", "NeedNum_").setReadonly(true);
            new StringField(search, "已领数量", "TakeNum_").setReadonly(true);
            // 第四行
            new StringField(search, "可替换数量", "ReNum_").setReadonly(true);
            search.current().setValue("OrdNo_", ordNo);
            search.current().setValue("Code_", partCode);
            search.current().setValue("OrdIt_", ordIt);
            search.current().setValue("Desc_", data.getString("Desc_") + " " + data.getString("Spec_"));
            search.current().setValue("NeedNum_", data.getDouble("NeedNum_"));
            search.current().setValue("TakeNum_", data.getDouble("TakeNum_"));
            search.current().setValue("ReNum_", data.getDouble("NeedNum_") - data.getDouble("TakeNum_"));
            search.getButtons();
            search.readAll();

            ServiceSign svr = PdmServices.SvrMaterialReplace.searchReplacePart.callLocal(this, DataRow.of("PartCode_", partCode,
                    "OrdNo_", ordNo,
                    "OrdIt_", ordIt));
            if (svr.isFail()) {
                view.setMessage(svr.dataOut().message());
                return view;
            }
            DataSet dataOut = svr.dataOut();
            // 主体table
            UIForm form2 = new UIForm(view.getContent());
            form2.setId("form2");
            form2.setAction("TFrmPurPlan.replace");
            form2.addHidden("partCode", partCode);
            form2.addHidden("ordNo", ordNo);
            form2.addHidden("ordIt", ordIt);
            form2.addHidden("redirectPage", "TFrmPurPlan.replacePart");
            // 明细
            DataGrid grid = view.createGrid(form2, dataOut);
            AbstractField it = new ItField(grid);
            StringField fdSelect = new StringField(grid, "选择", "select", 2);
            fdSelect.setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("RePartCode_"));
            });
            StringField col1 = new StringField(grid, "品牌", "Brand_", 5);
            StringField col2 = new StringField(grid, "类别", "Class", 6);
            col2.createText(((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_")))
                    html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"),
                            record.getString("Class3_"));
                else if (!Utils.isEmpty(record.getString("Class2_")))
                    html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                else
                    html.print("%s", record.getString("Class1_"));
            }));
            new StringField(grid, "RePartCode_", "RePartCode_");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "RePartCode_");
            StringField col4 = new StringField(grid, "单位", "Unit_", 4);
            DoubleField col6 = new DoubleField(grid, "当前库存", "Stock_");
            DoubleField col5 = new DoubleField(grid, "替换数量", "ReplaceNum_");
            col5.setReadonly(false);
            col5.getEditor().setOnUpdate("onGridEdit(this)");
            // 手机端 显示内容处理
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
            // 显示消息
            String msg = view.getValue(buff, "msg");
            if (!"".equals(msg)) {
                view.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return view;
    }

    /**
     * Routes a function id to the base form's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-sensitive characters, with & first so the entities added afterwards
     * are not escaped again; for example, "a<b" becomes "a&lt;b". null gives an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * URL-encodes a query value as UTF-8, with spaces becoming +; for example, "A B&1" becomes
     * "A+B%261". null gives an empty string.
     */
    private static String encodeParam(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

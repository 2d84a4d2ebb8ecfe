package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.LotNoInfoManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.qcManage.form.FrmTranQC;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIComboBox;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {

    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        return FrmTranQC.submission(this, TFrmBOMDayProduce.class.getSimpleName(), tbNo);
    }

    /**
     * 分箱数据维护，表格字段自定义
     */
    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmBOMDayProduce.prodayDetail", "分箱数据维护");
        page.setOwnerPage("TFrmBOMDayProduce.prodayDetail");
        page.setAction("TFrmBOMDayProduce.setExecuteProdayDetail");
        page.call();
        return page;
    }

    /**
     * 分箱资料维护
     */
    public IPage prodayDetail() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护批号产品分箱数据信息");
        // This page, updateReject and saveProdayDetail all share the per-user buffer keyed
        // "TFrmBOMDayProduce.modify", so tbNo and status must already have been written there by
        // the modify page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            var tbNo = page.getValue(buff, "tbNo");
            var value = page.getValue(buff, "status");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("缓存异常，单号为空，请重新进入此页面！");
                return page;
            }

            if (Utils.isEmpty(value)) {
                page.setMessage("缓存异常，单据状态为空，请重新进入此页面！");
                return page;
            }

            // 单据状态
            int status = Integer.valueOf(value);

            // 判断单据若为草稿单(状态等级为0)，则允许修改等级
            UIFooter footer = page.getFooter();
            // Grade change, save, activate, barcode scan and the cause dialog are only offered for
            // drafts; for any other status the grid is read-only.
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");

                UIComboBox box = new UIComboBox(footer);
                box.add("", "修改为:");
                box.add("1", "&nbsp;&nbsp;合格");
                box.add("2", "&nbsp;&nbsp;让步接收");
                box.add("3", "&nbsp;&nbsp;不合格");
                box.add("4", "&nbsp;&nbsp;废品");
                box.setId("comboBox1");
                box.setChangeScript(true);

                if (getClient().isPhone()) {
                    footer.addButton("保存", "javascript:saveTran_phone('TFrmBOMDayProduce.saveProdayDetail',this)");
                } else {
                    footer.addButton("保存", "javascript:updateData('TFrmBOMDayProduce.saveProdayDetail')");
                }
                footer.addButton("生效", "TFrmBOMDayProduce.prodayDetail?submit1=true");

                BarcodeScan bs = new BarcodeScan();
                if (!getClient().isPhone()) {
                    bs.setOwner(footer);
                }

                // 打开页面时，默认聚焦在输入框内
                page.addScriptCode(html -> {
                    html.print("$('#%s').select();", bs.getId());
                    html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    html.println("initAutoSave('TFrmBOMDayProduce.saveProdayDetail');");
                });

                // 设置异常原因
                page.appendContent(html -> {
                    html.println("<div id='causeRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("异常原因：<input id='causeRemark' name='causeRemark'");
                    html.println("placeholder='在此输入异常原因' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='causeMsg'></p>");
                    html.println("<button onclick='causeRemark(\"TFrmBOMDayProduce.updateReject\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            UIHeader header = page.getHeader();
            header.addLeftMenu("TFrmBOMDayProduce.modify?tbNo=" + tbNo, "修改报工单");
            header.setPageTitle("分箱数据维护");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("打印标签");
            url1.setSite("javascript:submitForm('form2')");

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> {
                html.println("trCheck();");
            });

            List<TFrmBOMDayProduce_prodayDetailImpl> pluginsList = PluginsFactory.getPluginsList(this,
                    TFrmBOMDayProduce_prodayDetailImpl.class);

            UIFormHorizontal search = page.createSearch(buff);
            StringField fdTBNo = new StringField(search, "报工单号", "TBNo_");
            fdTBNo.setReadonly(true);
            search.current().setValue("TBNo_", tbNo);
            pluginsList.forEach(item -> item.prodayDetail_attachSearch(this, search));

            // 生效
            String submit = getRequest().getParameter("submit1");
            // Activation sets Status_ to 1 and redirects either way, so the result message reaches
            // the next page through the buffer key "msg" rather than this page object.
            if (submit != null && "true".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                ServiceSign svr = ManufactureServices.TAppODToTB.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
                } else {
                    buff.setValue("msg", "单据生效成功！");
                    // On success the user returns to the modify page with tbNo; on failure they
                    // stay on this page and see the service message.
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                }
            }

            // The query runs only after the activation branch, so a successful activation never
            // loads the detail grid here.
            ServiceSign svr = ManufactureServices.TAppODToTB.searchProdayDetail
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            // 打印用表单，记录生产报工单号
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("TFrmBOMDayProduce.sendPrint");
            // These hidden fields drive the sendPrint action when the toolbar link submits form2;
            // the grid is built inside form2, so the checked boxes are posted with it.
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            form2.addHidden("cause", "");

            DataGrid grid = page.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((ds, html) -> {
                // The checkbox value joins UID_ and Reject_ with a backtick, which updateReject
                // splits back apart, so both sides must keep the same separator.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", ds.getString("UID_"), ds.getString("Reject_"));
            });
            new StringField(grid, "商品编号", "PartCode_", 0);
            // 隐藏列
            new StringField(grid, "UID_", "UID_", 0);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("").setWidth(10);
            StringField col2 = new StringField(grid, "描述", "EnDesc_", 8);
            col2.setReadonly(status != 0);

            StringField col3 = new StringField(grid, "批号", "LotNo_", 5);
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
            // 已审核则不允许编辑
            col4.setReadonly(status != 0);

            // 其他字段 插件，默认添加在数量后
            List<AbstractField> colList = new ArrayList<>();
            pluginsList.forEach(item -> {
                // Plugins receive the status so their columns can follow the same rule as the
                // built-in ones, editable only while the status is 0.
                colList.addAll(item.prodayDetail_attachGrid(grid, status));
            });

            StringField col12 = new StringField(grid, "备注", "Remark_", 9);
            col12.setReadonly(status != 0);

            // This untitled column holds the real part code; the visible name column next to it is
            // filled through selectPartCode1.
            StringField col15 = new StringField(grid, "", "RealityPartCode_");
            col15.setReadonly(status != 0);
            // 实际品号
            StringField col14 = new StringField(grid, "实际产品", "RealityPartCode_Name_", 8);
            col14.setOnclick(String.format("selectPartCode1(this,'%s')", col14.getField()));
            col14.setReadonly(status != 0);

            // 等级
            AbstractField col11 = null;
            // Reject_ 1 to 4 map to the same labels as the footer combo box; any other value,
            // including 0, shows blank.
            col11 = new OptionField(grid, "等级", "Reject_", 3);
            col11.setAlign("center");
            col11.createText((ds, html) -> {
                int reject = ds.getInt("Reject_");
                switch (reject) {
                    case 1:
                        html.print("合格");
                        break;
                    case 2:
                        html.print("让步接收");
                        break;
                    case 3:
                        html.print("不合格");
                        break;
                    case 4:
                        html.print("废品");
                        break;
                    default:
                        html.print("");
                        break;
                }
            });
            // 复制按钮
            OperaField opera1 = null;
            // 删除按钮
            OperaField opera2 = null;
            // Copy and delete exist only for drafts, so on phone the non-draft first line omits
            // opera1 and opera2, which stay null.
            if (status == 0) {
                opera1 = new OperaField(grid);
                opera1.setValue("复制").setShortName("");
                opera1.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.copyDetailItem");
                    url.putParam("uid", ds.getString("UID_"));
                });
                opera2 = new OperaField(grid);
                opera2.setField("fdDelete");
                opera2.setValue("删除").setShortName("");
                opera2.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.deleteDetailItem");
                    url.putParam("uid", ds.getString("UID_"));
                });
            }

            if (getClient().isPhone()) {
                if (status == 0) {
                    col2.createText(((ds, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' "
                                + "oninput='onGridEdit_phone(this)')/>";
                        // Free-text values are HTML-escaped before being placed inside the
                        // single-quoted value attribute; the numeric quantity is written
                        // unescaped.
                        html.println(input, col2.getField(), encodeAttribute(ds.getString(col2.getField())));
                    }));
                    col4.createText(((ds, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' "
                                + "data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("UID_", ds.getString("UID_"));
                        // The row UID_ travels as JSON in data-num_ so the phone edit script can
                        // tell which row changed.
                        html.println(input, col4.getField(), ds.getString(col4.getField()), new Gson().toJson(map));
                    }));
                    col12.createText(((ds, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' "
                                + "onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, col12.getField(), encodeAttribute(ds.getString(col12.getField())));
                    }));
                    pluginsList.forEach(item -> {
                        item.prodayDetail_cusPhoneField(colList);
                    });
                    grid.addLine().addItem(select, it, col1, opera1, opera2);
                } else {
                    grid.addLine().addItem(select, it, col1);
                }
                grid.addLine().addItem(col3, col11).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                if (colList.isEmpty()) {
                    grid.addLine().addItem(col4).setTable(true);
                } else {
                    // The first plugin column shares the quantity row; after that removal, the
                    // remaining plugin columns are laid out two per row, and an odd last one sits
                    // alone.
                    grid.addLine().addItem(col4, colList.remove(0)).setTable(true);
                    for (int i = 0; i < colList.size(); i = i + 2) {
                        PhoneLine addLine = grid.addLine().setTable(true);
                        addLine.addItem(colList.get(i));
                        if (i + 1 < colList.size()) {
                            addLine.addItem(colList.get(i + 1));
                        }
                    }
                }
                grid.addLine().addItem(col12).setTable(true);
            } else {
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // On desktop the column layout comes from the saved grid settings for this page
                // rather than the fixed lines used on phone.
                gcm.loadFromMongo("TFrmBOMDayProduce.prodayDetail", null, true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName("表格自定义").setSite("TFrmBOMDayProduce.setExecuteProdayDetail");

            // 处理结果消息提示
            var msg = page.getValue(buff, "msg");
            // The message is cleared after it is shown, so a redirect notice appears only once.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 批号扫描显示信息
     *
     * @return 页面
     */
    public IPage setLotNoShowInfo() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/ord/od/CustomGridPage.js");
        jspPage.addCssFile("css/CustomGridPage.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", "修改报工单");
        header.setPageTitle("设置批号扫描显示信息");
        jspPage.addScriptFunction(html -> {
            html.println("function lotPost(opera) {");
            // Every row after the header is marked as edited so tableGetData collects the whole
            // table, not just rows the user touched.
            html.println("  $('tr:gt(0)').each(function(){$(this).attr('role','edit')});");
            html.println("    var dataSet = tableGetData('dbgrid');");
            html.println("    $(\"input[name=opera]\").val(opera);");
            html.println("    $(\"input[name=showColumns]\").val(JSON.stringify(dataSet.getJSON()));");
            html.println("    $(\"form\").submit();");
            html.println("}");
        });

        UIFooter footer = jspPage.getFooter();

        footer.addButton("保存", "javascript:lotPost('modify')");

        footer.addButton("恢复默认", String.format("javascript:lotPost('restoreDefault')"));

        LotNoInfoManager lm = new LotNoInfoManager(this);
        String opera = getRequest().getParameter("opera");
        if ("modify".equals(opera)) {
            String data = getRequest().getParameter("showColumns");
            if (data != null && !"".equals(data)) {
                // A modify request with empty data changes nothing; otherwise the existing
                // definitions are cleared and deleted before the posted rows are re-added in their
                // posted order.
                lm.getDefines().clear();
                lm.delete();
                DataSet dataSet = new DataSet();
                dataSet.setJson(data);
                while (dataSet.fetch()) {
                    lm.addItem(dataSet.getString("field_"),
                            dataSet.getString("title_"),
                            dataSet.getBoolean("show_"));
                }
                lm.saveToMongo();
                jspPage.setMessage("保存成功！");
            }
        } else if ("restoreDefault".equals(opera)) {
            // Restoring defaults saves without clearing or adding items, so it stores whatever
            // definitions the manager holds on creation.
            lm.saveToMongo();
            jspPage.setMessage("重置成功！");
        }

        UIForm form = new UIForm(jspPage.getContent());
        new UIInput(form).setName("showColumns").setHidden(true);
        new UIInput(form).setName("opera").setHidden(true);
        DataSet dataOut = new DataSet();
        lm.loadLotNoInfo().forEach(item -> {
            dataOut.append();
            dataOut.setValue("it_", item.getIt_());
            dataOut.setValue("field_", item.getField_());
            dataOut.setValue("title_", item.getTitle_());
            dataOut.setValue("show_", item.isShow_());
        });
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new StringField(grid, "序号", "it_", 2);
        new StringField(grid, "字段", "field_", 4);
        new StringField(grid, "列名", "title_", 4).setReadonly(false);
        new BooleanField(grid, "显示", "show_", 4).setReadonly(false);
        new OperaField(grid).createText((ds, html) -> {
            UIButton upper = new UIButton(null).setText("向上↑").setOnclick("upper(this)");
            UIButton lower = new UIButton(null).setText("向下↓").setOnclick("lower(this)");
            html.print("%s %s", upper.toString(), lower.toString());
        });

        return jspPage;
    }

    /**
     * 分箱产品的等级修改
     */
    public IPage updateReject() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            // 获取勾选的uid
            var items = getRequest().getParameterValues("checkBoxName");
            // 获取要修改的等级
            var reject = getRequest().getParameter("opera");
            // 获取异常原因
            var cause = getRequest().getParameter("cause");

            // 判断是否勾选
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要修改等级的明细");
                return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
            } else {
                DataSet dataSet = new DataSet();
                // Grade and cause go in the head and apply alike to every checked UID_ in the
                // body.
                dataSet.head().setValue("Reject_", reject);
                dataSet.head().setValue("Cause_", cause);
                for (String item : items) {
                    dataSet.append();
                    // 由于勾选项的 value值是 {UID_}`{Reject_}，此处只需要再切割即可获取uid
                    dataSet.setValue("UID_", item.split("`")[0]);
                }
                ServiceSign svr = ManufactureServices.TAppODToTB.updateReject.callLocal(this, dataSet);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", "修改成功");
                }
                return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
            }
        }
    }

    /**
     * 保存体整体所有的修改
     *
     * @throws IOException
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty or missing data payload is rejected before the buffer is read, and the JSON
        // result is still written.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            var tbNo = buff.getString("tbNo");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            // Rewinding is needed because the eof check may have moved the cursor; every posted
            // row is copied under the buffered tbNo.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Null becomes an empty string; the ampersand is replaced first so the entities added
     * afterwards are not escaped twice.
     */
    private static String encodeAttribute(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Plugins extend the box detail page with search fields, grid columns and their phone layout.
     */
    public interface TFrmBOMDayProduce_prodayDetailImpl extends PluginsImpl {
        /**
         * 分箱明细的查询条件插件
         *
         * @param page   页对象
         * @param search 检索框对象
         */
        void prodayDetail_attachSearch(IForm page, UIFormSearch search);

        /**
         * 分箱明细的表格列插件, 默认添加在数量后
         *
         * @param grid   表格对象
         * @param status 单据状态
         * @return 列对象
         */
        List<AbstractField> prodayDetail_attachGrid(DataGrid grid, int status);

        /**
         * 分箱明细的移动端显示插件
         *
         * @param colList 列对象
         */
        void prodayDetail_cusPhoneField(List<AbstractField> colList);
    }
}

package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "张明", name = "王磊", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        // The line number is taken from the request, but the document number comes from the modify
        // page's buffer, so this works only after that page has stored tbNo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBA.modify");) {
            // 先获取单据
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = ManufactureServices.TAppTranBA.deleteBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo,
                            "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // The result is set to true even when the service fails; the client has to rely on the
        // message text to see the outcome.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.setPageTitle("修改生产领料单单身");
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        return new BuildModifyRecord() {
            int status = 0;

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                // Status is saved in the anonymous class so initRight can decide whether to offer
                // material replacement; this assumes initScript runs before initRight.
                status = headIn.getInt("Status_");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                new StringField(form, "品名规格", "descSpec")
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String spec = rs.getString("Spec_");
                            // Spec is added only when it is non-empty, which avoids a trailing
                            // separator on the shown name.
                            if (!"".equals(spec)) {
                                descSpec += "，" + spec;
                            }
                            html.println(escapeHtml(descSpec));
                        }).setReadonly(true);
                new StringField(form, "单位", "Unit_").setReadonly(true);
                new DoubleField(form, "包装量", "Rate1_").setReadonly(true);
                // Piece count can be edited only when package-number input is switched on; the
                // handler gets the corp number so the script can recompute the quantity.
                new DoubleField(form, "件数", "Num1_").setOninput(String.format("Num1_oninput('%s')", TFrmTranBA.this.getCorpNo())).setReadonly(!showNum1);
                new DoubleField(form, "数量", "Num_").setAutofocus(true).setOnclick("this.select()").setOninput("Num_oninput()");
                if (cwctrl) {
                    new StringField(form, "仓别", "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                }
                new DoubleField(form, "仓存量", "CurStock_", 4).setReadonly(true);
                new StringField(form, "备注", "Remark_");
                new StringField(form, "订单单号", "OrdNo_").setReadonly(true);
                new StringField(form, "订序", "OrdIt_").setReadonly(true);
                new StringField(form, "派工单号", "WKNo_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine("请依照实际情况填写");
                // The replacement link is offered only for status 0, so it is not shown on
                // documents in any other state.
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName("材料替换").setSite("TFrmTranBA.replacePartCode");
                }
            }
        }.build(jspPage, this, "TFrmTranBA", "TAppTranBA.download", "TAppTranBA_modify");
    }

    public IPage replacePartCode() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.modifyBody", "修改生产领料单单身");
        header.setPageTitle("材料替换");
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前料号可替换的材料进行替换");
        // 页尾
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("替换", "javascript:submitForm('form2')");
        footer.addButton("增加", "TFrmTranBA.selectReplaceProduct");
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBA.replacePartCode");) {
            // 加载js，方便进行勾选
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranBA.modify");) {
                jspPage.addScriptFile("js/report/TFrmPurPlan.js");
                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                    // Changing the warehouse resubmits the search form, so the replacement list is
                    // reloaded for the newly chosen warehouse.
                    html.print("$('#CWCode_').on('change',()=>submitForm('form1'));");
                });
                // 先获取单据
                String tbNo = jspPage.getValue(buffM, "tbNo");
                String it = jspPage.getValue(buffM, "it"); // 用来判断当前选择的单身
                ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet data = svr.dataOut();
                DataRow record = new DataRow();
                // 获取当前选择的单身料号
                if (!data.locate("It_", it)) {
                    jspPage.setMessage(String.format("没能找到it=%s的单身数据", it));
                    return jspPage;
                }
                record = data.current();
                // Saves the current part code under the replacePartCode buffer;
                // selectReplaceProduct reads it from there to know which part the added materials
                // replace.
                buff.setValue("partCode", record.getString("PartCode_"));

                // Replacement only applies to lines tied to an order; the message is stored in the
                // modify buffer so the modify page can show it after the redirect.
                if (Utils.isEmpty(record.getString("OrdNo_"))) {
                    buffM.setValue("msg", "订单号为空，不允许进行替换");
                    return new RedirectPage(this, "TFrmTranBA.modify").put("tbNo", tbNo);
                }

                UIFormHorizontal search = jspPage.createSearch(buff);
                new StringField(search, "领料单号", "TBNo_").setReadonly(true);
                new StringField(search, "领料单序", "It_").setReadonly(true);
                new StringField(search, "主商品编号", "Code_").setReadonly(true);
                new StringField(search, "品名规格", "Desc_").setReadonly(true);
                new DoubleField(search, "需求数量", "NeedNum_").setReadonly(true);
                new DoubleField(search, "可替换数量", "ReNum_").setReadonly(true);
                if (cwctrl) {
                    new OptionField(search, "仓别", "CWCode_")
                            .copyValues(StockServices.TAppPartStock.GetDfPartCWList.callLocal(this).getDataOutElseThrow()
                                    .toMap("CWCode_", "CWCode_"));
                    // Defaults the warehouse to the one on the chosen line; readAll below may
                    // override it with the value the user submitted.
                    search.current().setValue("CWCode_", record.getString("CWCode_"));
                }

                // 写入已有数据
                search.current().setValue("TBNo_", tbNo);
                search.current().setValue("It_", it);
                search.current().setValue("Code_", record.getString("PartCode_"));
                search.current().setValue("Desc_", record.getString("Desc_") + " " + record.getString("Spec_"));
                search.current().setValue("NeedNum_", record.getDouble("Num_"));
                // The replaceable quantity starts equal to the required quantity of the chosen
                // line.
                search.current().setValue("ReNum_", record.getDouble("Num_"));
                search.getButtons();
                // Must run after the defaults above so submitted request values take precedence,
                // and before the replacement search, which reads CWCode_ from the search row.
                search.readAll();

                // 调用替换服务
                svr = StockServices.SvrPartReplace.search.callLocal(this,
                        DataRow.of("PartCode_", record.getString("PartCode_"),
                                "Disable_", true,
                                "CWCode_", search.current().getString("CWCode_")));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction("TFrmTranBA.replace");
                form2.addHidden("tbNo", tbNo);
                form2.addHidden("it", it);
                // 传递标准表单些参数
                form2.addHidden("choose", getRequest().getParameter("choose"));
                form2.addHidden("wpNo", getRequest().getParameter("wpNo"));

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                ItField it1 = new ItField(grid);
                // 替换选择
                StringField fdSelect = new StringField(grid, "选择", "select", 2);
                fdSelect.setAlign("center").setShortName("");
                fdSelect
                        .createText((rec, html) -> {
                            // The checkbox value carries the replacement part code followed by a
                            // backquote and "0"; the receiving action reads that joined form, so
                            // the separator and suffix must stay in step with it.
                            html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`0\"/>",
                                    escapeHtml(rec.getString("RePartCode_")));
                        });
                // 替换商品品牌
                StringField col1 = new StringField(grid, "品牌", "Brand_", 5);
                // 替换商品类别
                StringField col2 = new StringField(grid, "类别", "Class", 6);
                col2.createText((rec, html) -> {
                    if (!Utils.isEmpty(rec.getString("Class3_")))
                        html.print("%s-%s-%s", escapeHtml(rec.getString("Class1_")), escapeHtml(rec.getString("Class2_")),
                                escapeHtml(rec.getString("Class3_")));
                    else if (!Utils.isEmpty(rec.getString("Class2_")))
                        html.print("%s-%s", escapeHtml(rec.getString("Class1_")), escapeHtml(rec.getString("Class2_")));
                    else
                        html.print("%s", escapeHtml(rec.getString("Class1_")));
                });
                // 替换商品代码
                new StringField(grid, "RePartCode_", "RePartCode_");
                // 替换商品品名规格
                StringField col3 = new StringField(grid, "品名规格", "RePartCode", 12);
                col3.createText((rec, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", rec.getString("RePartCode_"));
                    url.setTarget("_blank");
                    // The URL is escaped too because its query string can contain "&", which must
                    // become "&amp;" inside an href.
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", escapeHtml(url.getUrl()), url.getTarget(),
                            escapeHtml(rec.getString("ReDesc_")), escapeHtml(rec.getString("ReSpec_")));
                });
                // 替换商品单位
                StringField col4 = new StringField(grid, "单位", "ReUnit_", 4);
                // 替换商品当前库存
                DoubleField col6 = new DoubleField(grid, "当前库存", "Stock_");
                // 替换商品替换数量
                DoubleField col5 = new DoubleField(grid, "替换数量", "ReplaceNum_");
                col5.setReadonly(false);
                col5.getEditor().setOnUpdate("changeReplaceNum()");
                // On phones the grid is rebuilt as stacked lines and the quantity becomes a plain
                // input with its own oninput handler; on other clients the default columns and
                // editor are used.
                if (getClient().isPhone()) {
                    col5.createText((rec, html) -> {
                        // Values are escaped before being put inside single-quoted attributes;
                        // escapeHtml also turns "'" into "&#39;", which keeps a quote in a part
                        // code from ending the attribute early.
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'data-num_='%s' oninput='changeReplaceNum_phone(this)' />";
                        html.println(input, col5.getField(), escapeHtml(rec.getString(col5.getField())),
                                escapeHtml(rec.getString("RePartCode_")));
                    });
                    grid.addLine().addItem(fdSelect, it1, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                }
                // 获取提示信息
                String msg = jspPage.getValue(buff, "msg");
                // The message is shown once and then cleared from the buffer, so it does not
                // appear again on the next load.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage selectReplaceProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.replacePartCode", "材料替换");
        header.setPageTitle("增加可替换材料");
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择替换商品信息");
        try (MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBA.replacePartCode");) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranBA.selectReplaceProduct");) {
                // Read from the buffer written by replacePartCode; it is empty if that page was
                // not opened first in this session.
                String partCode = jspPage.getValue(buffR, "partCode");
                // 页尾
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton("增加", "javascript:submitForm('form2')");

                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                });
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("TFrmTranBA.selectReplaceProduct").buffer(buff).dataRow(dataIn).strict(false);
                // 前端数据展示设置
                int display = ViewDisplay.默认隐藏.ordinal();
                // 声明ui模板id
                search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search");
                // 判断是否为pc端，移动端默认隐藏
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // Caps the search at 500 rows by default; the custom search button binds to this
                // maxRecord field.
                dataIn.setValue("maxRecord", 500);
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true), "maxRecord"));
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.addBlock(formStyle.getString("品牌搜索", "Brand_")).display(display);
                search.addBlock(formStyle.getString("商品类别", "PartClass_")
                        .dialog(DialogConfig.showProductClassDialog())
                        .placeholder("请点击选择大类")
                        .readonly(true));
                search.addBlock(formStyle.getBoolean("库存大于零", "stock")).display(display);
                // 加载配置
                search.loadConfig(this);

                // Reads submitted values into dataIn only when the "submit" parameter is present,
                // so the first visit searches with the defaults.
                search.readAll(getRequest(), "submit");
                ServiceSign svr = StockServices.SvrPartReplace.searchPartinfo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction("TFrmTranBA.appendReplacePartCode");
                form2.addHidden("partCode", partCode);

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // 替换选择
                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((rec, html) -> {
                    // Values are the candidates' PartCode_, posted as tbNos together with the
                    // hidden partCode to appendReplacePartCode.
                    html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s\"/>", escapeHtml(rec.getString("PartCode_")));
                });
                // 商品项次
                ItField it = new ItField(grid);
                // 替换商品品牌
                StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
                // 替换商品类别
                StringField col2 = new StringField(grid, "类别", "Class", 6);
                col2.createText((rec, html) -> {
                    if (!Utils.isEmpty(rec.getString("Class3_")))
                        html.print("%s-%s-%s", escapeHtml(rec.getString("Class1_")), escapeHtml(rec.getString("Class2_")),
                                escapeHtml(rec.getString("Class3_")));
                    else if (!Utils.isEmpty(rec.getString("Class2_")))
                        html.print("%s-%s", escapeHtml(rec.getString("Class1_")), escapeHtml(rec.getString("Class2_")));
                    else
                        html.print("%s", escapeHtml(rec.getString("Class1_")));
                });
                // 替换商品代码
                StringField col3 = new StringField(grid, "商品编号", "PartCode_", 5);
                // 替换商品品名规格
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                // 替换商品单位
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                // 替换商品当前库存
                DoubleField col6 = new DoubleField(grid, "库存", "Stock_");
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col4);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
                // 获取提示信息
                String msg = jspPage.getValue(buff, "msg");
                // Same show-once handling as on the replace page: the stored message is cleared
                // after it is displayed.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Escapes the five characters that matter in HTML text and in quoted attribute values, so
     * record data printed into cells and input values cannot break the markup.
     */
    private static String escapeHtml(String text) {
        // Null renders as an empty cell rather than the text "null", so every grid column can pass
        // raw record values here without a null check.
        if (text == null)
            return "";
        // Ampersand must be replaced first; done later it would turn the "&" of each entity
        // already produced (e.g. "&lt;") into "&amp;lt;" and show the entity text instead of the
        // character.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}

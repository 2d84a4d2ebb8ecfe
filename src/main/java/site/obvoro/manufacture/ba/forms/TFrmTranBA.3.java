package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.BAOrderPicking;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public interface TFrmTranBA_modifyImpl extends PluginsImpl {
        void modify_attachPrint(UISheetUrl section, String tbNo, ExportFile export, String type);

        void modify_attachMenu(UISheetUrl section, DataSet dataOut, boolean isPhone);
    }

    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.setPageTitle("修改生产领料单 ");

        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        boolean isBAop = BAOrderPicking.isOn(this);
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

        List<TFrmTranBA_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranBA_modifyImpl.class);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");

                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "领料单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                CodeNameField rdCodeField = new CodeNameField(search, "出库类别", "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", "1");
                new CodeNameField(search, "领料部门", "DeptCode_").setNameField("DeptName").setDialog("showDepartmentDialog").setReadonly(true);
                new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, "管理编号", "ManageNo_");
                new StringField(search, "备注", "Remark_");
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // 序
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                new StringField(grid, "corpNo", "CorpNo_");
                // 商品编号
                StringField col14 = new StringField(grid, "商品编号", "PartCode_", 4);
                // 品名规格
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                // 单位
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                // 包装单位
                StringField col = null;
                if (multiQuote) {
                    col = new StringField(grid, "包装单位", "BoxUnit_", 4);
                }
                // 仓库
                StringField col3;
                if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                    col3 = new StringField(grid, "仓别", "CWCode_", 4);
                    // 仓别由单身控制且单据状态为 0 时才允许修改仓别
                    boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody
                            && status == 0;
                    col3.setOnclick("selectCWCode(this)");
                    col3.getEditor().getDataField().add("PartCode_");
                    col3.setReadonly(!readonly);

                } else {
                    col3 = new StringField(grid, "仓别", "CWCode_", 0);
                }
                // 仓存量
                DoubleField col4 = new DoubleField(grid, "仓存量", "CurStock_", 4);
                // 包装量
                DoubleField col5 = new DoubleField(grid, "包装量", "Rate1_", 4);
                // 领用件数
                DoubleField col6 = new DoubleField(grid, "件数", "Num1_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0 || !showNum1);
                // 领用数量
                DoubleField col7 = new DoubleField(grid, "数量", "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);
                // 订单号
                StringField col8 = new StringField(grid, "订单号", "OrdNo_", 6);
                if ("194005".equals(getCorpNo())) {
                    col8.createUrl((record, url) -> {
                        url.setSite("TFrmTranBA.takeDetail");
                        url.putParam("ordNo", record.getString("OrdNo_"));
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                    // 总需求数量
                    new DoubleField(grid, "总需求", "NeedNum_").createText((record, html) -> {
                        if (record.getDouble("TakeNum_") + record.getDouble("Num_") > record.getDouble("NeedNum_")) {
                            html.print("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", record.getDouble("NeedNum_")));
                        } else {
                            html.print(Utils.formatFloat("#.####", record.getDouble("NeedNum_")));
                        }
                    });
                    // 已领数量
                    new DoubleField(grid, "已领数量", "TakeNum_");
                }

                // 轴数
                DoubleField col10 = null;
                // 单重
                DoubleField col11 = null;
                // 单长
                DoubleField col12 = null;
                // 需求数量
                DoubleField col13 = null;
                if (("224023".equals(getCorpNo())) || ("214021".equals(getCorpNo()))) {
                    col10 = new DoubleField(grid, "轴数", "AxleNum_");
                    col11 = new DoubleField(grid, "单重", "SingleWeight_");
                    col12 = new DoubleField(grid, "单长", "SingleLength_");
                    col13 = new DoubleField(grid, "需求数量", "NeedNum_");
                }

                // 序
                StringField col9 = null;
                if (!isBAop) {
                    col9 = new StringField(grid, "序", "OrdIt_", 3);
                }

                OperaField opera = new OperaField(grid);
                opera.setField("opera").setName("查看");

                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setValue("备注");
                opera2.setName("备注").setShortName("");
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                new StringField(grid.getLine(1), "", "").createText((record, html) -> {
                });
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(status != 0);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // == 手机版 ==
                if (TFrmTranBA.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    if (col3 != null) {
                        col3.createText((record, html) -> {
                            String input = "<input id='%s' type='text' role='%s' value='%s' style='width: 5em' onclick='selectCWCode(this)' data-partcode_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                            html.println(input, col3.getField() + record.dataSet().recNo(), col3.getField(), record.getString(col3.getField()), record.getString("PartCode_"), getCorpNo());
                        });
                    }
                    col6.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        html.println(input, col6.getField(), record.getString(col6.getField()), getCorpNo());
                    });
                    col7.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        map.put("Remark_", record.getString("Remark_"));
                        html.println(input, col7.getField(), record.getString(col7.getField()), new Gson().toJson(map), getCorpNo());
                    });

                    grid.addLine().addItem(col2, col3).setTable(true);
                    // 具备多单位报价时，需显示包装单位
                    if (multiQuote) {
                        grid.addLine().addItem(col).setTable(true);
                    }
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);

                    if ("224023".equals(getCorpNo())) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                        grid.addLine().addItem(col12, col13).setTable(true);
                    }
                } else {
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                    // 从mongo中读取列是否需要显示
                    ArrayList<AbstractField> items = new ArrayList<>();
                    items.add(col14);

                    // 控制列是否显示
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranBA.modify", items, status == 0 ? true : false);

                }

                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
                    boolean isOrderToBA = BAOrderPicking.isOn(this);
                    if (ps.isAppend()) {
                        footer.addButton("增加", "TFrmTranBA.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                        if (!isOrderToBA) {
                            footer.addButton("选择派工单", "TFrmTranBA.searchProPlan");
                        } else {
                            footer.addButton("选择订单", "TFrmTranBA.searchODToBA");
                        }

                        if (TFrmTranBA.this.getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
                            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                            String procCode = BAOPDefaultProcCode.value(this);
                            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                            String tbNo = dataOut().head().getString("TBNo_");
                            footer.addButton("扫一扫", String.format("javascript:scanQrcode('%s','%s','%s');", tbNo, procCode, procName));
                        }
                    }
                }
                footer.addButton("更新库存", "TFrmTranBA.updateStock");
                // 查看检索条件是否有工作流标记
                String flowIt = getRequest().getParameter("flowIt");
                // 获取当前单号
                String tbNo = getRequest().getParameter("tbNo");

                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranBA.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("维护生产领料单");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // 合计领料数量
                double totalNum = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }
                new StrongItem(section).setName("数量").setValue(totalNum).setId("totalNum");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut.head().getString("TBNo_");

                UISheetUrl section = new UISheetUrl(toolbar);
                // 按类别及品名规格排序
                if (status == 0) {
                    UrlRecord url = section.addUrl();
                    url.setName("按类别及品名规格排序");
                    url.setSite("TFrmTranBA.setSortByClassDesc");
                    section.addUrl()
                            .setName("增加批号商品")
                            .setSite("TFrmTranBA.importLotNo")
                            .putParam("tbNo", tbNo);
                    // 增加Excel导入菜单
                    section.addUrl()
                            .setName("从Excel导入")
                            .setSite("TFrmTranBA.importExcel").putParam("tbNo", tbNo);
                    section.addUrl().setName("拆单").setSite("TFrmTranBA.splitTranBA").putParam("tbNo", tbNo);
                    section.addUrl().setName("导入超领单").setSite("TFrmTranBA.searchEONo");
                    Plugins.attachMenu(form, section, "modify", TFrmTranBA.this.getClient().isPhone());
                    section.addUrl()
                            .setName("从产品材料清单添加")
                            .setSite("TFrmTranBA.importMaterialsBill")
                            .putParam("tbNo", tbNo);
                }
                if (!TFrmTranBA.this.isPhone()) {
                    section.addUrl().setName("生成调拨单").setSite("TFrmTranBA.transferOrder");
                }

                if (status != -1) {
                    section.addUrl()
                            .setName("选择批号")
                            .setSite("TFrmTranBA.modifySelectLotNo")
                            .putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
                }
                if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
                    section.addUrl().setSite("TFrmTranBA.scanLotNo").setName("批号扫描");
                }

                pluginsList.forEach(item -> {
                    item.modify_attachMenu(section, dataOut, TFrmTranBA.this.isPhone());
                });

                if (status > -1 && (("214021".equals(getCorpNo())) || ("224023".equals(getCorpNo())))) {
                    section.addUrl().setSite("TFrmTranBA.changeNumber").setName("调整领料数量");
                }

                if (status == 2) {
                    section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }

                // 已生效单据：未生成凭证时链接到来源记录，否则查看会计凭证
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                if (status == 1 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("section");
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord url = FinanceTools.FrmSourceRecordsUrl(TBType.BA.name(), tbNo, tbDate, tbDate);
                        section.addUrl(url);
                    } else {
                        UrlRecord url = section.addUrl();
                        url.setName("查看会计凭证");
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", String.format("%s-1", accNo));
                        url.setTarget("TFrmAccBook.modify");
                    }
                }

                section.addUrl().setName("表格自定义").setSite("TFrmTranBA.setCustomGrid");
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                if ("214021".equals(getCorpNo())) {
                    section.addUrl().setSite("TFrmTranBA.exportExcel")
                            .setName("导出领料单")
                            .putParam("service", getServiceDownload())
                            .putParam("exportKey", getServiceDownloadExportKey());
                }
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");
                UrlRecord url1 = section.addUrl();
                url1.setName("领料单明细");
                url1.setSite("TFrmTranBA.sendPrint");
                url1.putParam("service", export.getService());
                url1.putParam("key", export.getKey());
                url1.putParam("status", status);
                url1.putParam("tbNo", tbNo);
                url1.putParam("class", "TExportTranBA");
                url1.putParam("printClassName", "TRptTranBA");
                url1.putParam("type", "TranBA");

                UrlRecord url2 = section.addUrl();
                url2.setName("领料单汇总");
                url2.setSite("TFrmTranBA.sendPrint");
                url2.putParam("service", export.getService());
                url2.putParam("key", export.getKey());
                url2.putParam("tbNo", tbNo);
                url2.putParam("status", status);
                url2.putParam("class", "TExportTranBA");
                url2.putParam("printClassName", "TRptTranBASum");
                url2.putParam("type", "sum");

                pluginsList.forEach(item -> {
                    item.modify_attachPrint(section, tbNo, null, null);
                });

                Plugins.attachPrint(getForm(), section, tbNo, null, null, "modify");
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                buff.setValue("cwCode", head.getString("WHCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.BA, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.BA, tbNo);
                }
                buff.setValue("deptCode", head.getString("DeptCode_"));
                buff.setValue("deptName", head.getString("DeptName"));
                buff.setValue("status", status);
            }
        };
        build.setFormId("TFrmTranBA");
        build.setFormName("领料单");
        build.setServiceDownload("TAppTranBA.download");
        build.setServiceModify("TAppTranBA_modify");
        build.setServiceUpdateStatus("TAppTranBA.update_status");
        build.setServiceWorkFlowStatus("TAppTranBA.updateFlowH_B");
        build.execute();

        jspPage.appendContent((html) -> {
            // 签核备注
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("签核备注：<input id='checkRemark' name='checkRemark'");
            html.println("placeholder='在此输入签核备注' />");
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmTranBA.check\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });

        return jspPage;
    }
}

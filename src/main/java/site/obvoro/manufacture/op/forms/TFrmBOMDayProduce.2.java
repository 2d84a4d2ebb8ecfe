package site.obvoro.manufacture.op.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableABQualityManage;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.AllowScanBarcodeToOP;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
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

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name ="张三",date="2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {

    public interface TFrmBOMDayProduce_modifyImpl extends PluginsImpl {
        void modify_attachFooter(CustomModifyDocument sender, UIFooter footer, DataRow params);

        void modify_attachUrl(IHandle sender, UISheetUrl pnlUrl, DataSet dataIn);

        void modify_attachHead(UIFormHorizontal form, StringField fdWorkTime);

        Collection<? extends AbstractField> modify_attachGrid(IForm iForm,DataGrid grid);
    }

    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // 网页头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.setPageTitle("修改生产报工单");

        //判断该功能是否有新增权限
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        //判断ticket内是否有存储，如果有则复制
        if ("1".equals(super.getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppODToTB.copyTicket", TBType.OP.name(),
                        super.getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        //设置参数
        boolean showNum1 = EnablePackageNumInput.isOn(this); //配置开关：启用并件数填报，显示包数信息
        boolean allowScan = AllowScanBarcodeToOP.isOn(this); //配置开关：允许扫码填报

        //获得报表配置数据
        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP(); //获得配置开关：显示加工单价字段

        // Plugins extend the head, grid, footer and link panels. Every hook below iterates this
        // same list.
        List<TFrmBOMDayProduce_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmBOMDayProduce_modifyImpl.class);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initHeadFields(UIFormHorizontal form) {
                new StringField(form, "异动单号", "TBNo_").setReadonly(true);
                new DateField(form, "单号日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                CodeNameField fdDeptCode = new CodeNameField(form, "报工单位", "DeptCode_");
                fdDeptCode.setNameField("DeptName_");
                fdDeptCode.setPlaceholder("请点击获取报工单位");
                fdDeptCode.setDialog("showDepartmentDialog");
                CodeNameField fdTakeDept = new CodeNameField(form, "转至部门", "TakeDept_");
                fdTakeDept.setNameField("TakeDeptName_");
                fdTakeDept.setPlaceholder("请点击获取转至部门");
                fdTakeDept.setDialog("showDepartmentDialog");
                new StringField(form, "单据状态", "Status_").setHidden(true);
                OptionField fdIndex = new OptionField(form, "类别", "WorkType_");
                fdIndex.put("0", "初始登记");
                fdIndex.put("1", "制程移转");
                fdIndex.put("2", "最终制程");
                //最终制程显示仓别
                if (dataOut().head().getInt("WorkType_") == 2) {
                    AbstractField fdWHCode = new StringField(form, "仓别", "WHCode_");
                    fdWHCode.setPlaceholder("请点击获取仓别");
                    fdWHCode.setDialog("showWHCodeDialog");
                    fdWHCode.setReadonly(true);
                }
                StringField fdWorkTime = new StringField(form, "总工时", "WorkTime_");
                pluginsList.forEach(item -> item.modify_attachHead(form, fdWorkTime));
                new StringField(form, "管理编号", "ManageNo_");
                new StringField(form, "备注", "Remark_");
                new ExpendField(form, "其他内容", "other");
                new StringField(form.getExpender(), "物流公司", "Logistics_").setDialog("showLogisticsDialog");
                new StringField(form.getExpender(), "快递单号", "FastMail_");
                new StringField(form.getExpender(), "货运方式", "FreightWay_");
                new DoubleField(form.getExpender(), "作业人数", "WorkNum_");
                new DoubleField(form.getExpender(), "编制人数", "PlanNum_");
                new UserField(form.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(form.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField fdSeq = (StringField) new StringField(grid, "序", "It_", 2).setAlign("center").setShortName("");
                new StringField(grid, "corpNo", "CorpNo_");
                AbstractField fdPartCode = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                AbstractField fdPartCode3 = new StringField(grid, "商品编号", "PartCode_", 6);
                StringField fdEnName = (StringField) new StringField(grid, "英文名称", "EnDescSpec", 8).createText((record, html) ->
                {
                    if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                        html.print(escapeHtml(record.getString("EnDesc_") + "，" + record.getString("EnSpec_")));
                    } else {
                        html.print(escapeHtml(record.getString("EnDesc_")));
                    }
                });
                AbstractField fdPartCode2 = new StringField(grid, "单位", "Unit_", 3);
                new DoubleField(grid, "包装量", "Rate1_", 0);
                AbstractField fdOrderNo = new StringField(grid, "订单号", "OrdNo_", 6);
                AbstractField fdOrderSeq = new StringField(grid, "订序", "OrdIt_", 3);
                AbstractField fdPartCode4 = new StringField(grid, "管理编号", "ManageNo", 6);
                StringField fdProcessCode = new StringField(grid, "制程代码", "ProcCode_", 0);

                fdProcessCode.setReadonly(status != 0);
                StringField fdProcessName = new StringField(grid, "制程", "ProcName_", 4);
                fdProcessName.setOnclick(String.format("selectProcess(this,'%s')", fdProcessCode.getField()));
                fdProcessName.setReadonly(status != 0);
                AbstractField fdMakeNum = new DoubleField(grid, "生产", "MakeNum", 3).setShortName("生产数量");
                AbstractField fdProduceNum = new DoubleField(grid, "已投", "FinishNum", 3).setShortName("已投数量");
                if ("224005".equals(getCorpNo())) {
                    DoubleField fdReturnNum = new DoubleField(grid, "返工数量", "ReworkNum_", 3);
                    fdReturnNum.getEditor().setOnUpdate("onGridEdit()");
                    fdReturnNum.setReadonly(status != 0).setShortName("返工数量");
                }

                //件数
                DoubleField fdProcessFN1 = new DoubleField(grid, "件数", "Num1_", 3);
                fdProcessFN1.getEditor().setOnUpdate("onGridEdit()");
                // Package count can be edited only on a draft that is not in scan mode and has
                // package-number input enabled. Otherwise it is display-only.
                fdProcessFN1.setReadonly(status != 0 || allowScan || !showNum1);
                DoubleField fdProcessFN = null;
                DoubleField fdWeightKg = null;
                DoubleField fdDia = null;
                StringField fdWIRENo = null;
                StringField fdTechnician = null;
                StringField fdTechnicianName = null;
                DoubleField fdDefectQty = null;
                if (CorpConfig.enableOPFields(this)) {
                    //公斤
                    fdProcessFN = new DoubleField(grid, "公斤", "Kilograms_", 4);
                    fdProcessFN.getEditor().setOnUpdate("onGridEdit()");
                    fdProcessFN.setReadonly(status != 0);
                    //小目
                    fdWeightKg = new DoubleField(grid, "小目", "Num2_", 4);
                    fdWeightKg.getEditor().setOnUpdate("onGridEdit()");
                    fdWeightKg.setReadonly(status != 0);
                    //线径
                    fdDia = new DoubleField(grid, "线径", "Volume_");
                    //线材
                    fdWIRENo = new StringField(grid, "线材", "MachineNo_", 4);
                    fdWIRENo.setReadonly(status != 0);
                    //技术员代码
                    fdTechnician = new StringField(grid, "技术员代码", "Technician_", 0);
                    fdTechnician.setReadonly(status != 0);
                    //技术员
                    fdTechnicianName = new StringField(grid, "技术员", "TechnicianName_", 5);
                    fdTechnicianName.setOnclick(String.format("selectDepartment(this,'%s','Technician')", fdTechnician.getField()));
                    fdTechnicianName.setReadonly(status != 0);
                    //不良数量
                    fdDefectQty = new DoubleField(grid, "不良数", "DefectiveNum_", 4);
                    fdDefectQty.setReadonly(status != 0);
                }
                //作业员代码
                StringField fdWatchStaff = new StringField(grid, "作业员代码", "WatchStaff_", 0);
                fdWatchStaff.setReadonly(status != 0);
                //作业员
                StringField fdWatchStaffName = new StringField(grid, "作业员", "WatchStaffName_", 5);
                fdWatchStaffName.setOnclick(String.format("selectDepartment(this,'%s','WatchStaff')", fdWatchStaff.getField()));
                fdWatchStaffName.setReadonly(status != 0);
                //员工代码
                StringField fdStaffCodes = null;
                //辅助人员
                StringField fdStaffCodesName = null;
                //机台长代码
                StringField fdMachineHead = null;
                //机台长
                StringField fdMachineHeadName = null;
                if ("224023".equals(getCorpNo())) {
                    fdStaffCodes = new StringField(grid, "员工代码", "StaffCodes_", 0);
                    fdStaffCodesName = new StringField(grid, "辅助人员", "StaffCodesName_", 8);
                    fdStaffCodes.setReadonly(status != 0);
                    fdStaffCodesName.setOnclick(String.format("selectStaffCode(this,'%s','StaffCodes_')", fdStaffCodes.getField()));
                    fdStaffCodesName.setReadonly(status != 0);
                    fdMachineHead = new StringField(grid, "机台长代码", "MachineHead_", 0);
                    fdMachineHead.setReadonly(status != 0);
                    fdMachineHeadName = new StringField(grid, "机台长", "MachineHeadName_", 8);
                    fdMachineHeadName.setReadonly(status != 0);
                    fdMachineHeadName.setOnclick("selectStaff(this,'MachineHead_')");
                }
                //默认储位
                StringField fdDefaultCW = new StringField(grid, "默认储位", "DefaultCW_", 4);
                fdDefaultCW.setReadonly(status != 0);
                DoubleField fdOutQty = new DoubleField(grid, "转出", "OutNum_", 4);
                fdOutQty.getEditor().setOnUpdate("onGridEdit()");
                // In scan mode the transfer-out quantity is locked, because quantities come from
                // barcode scans rather than typing.
                fdOutQty.setReadonly(status != 0 || allowScan).setShortName("转出数量");
                //欠交数量
                if ("224005".equals(getCorpNo())) {
                    DoubleField fdNoPay = new DoubleField(grid, "欠交数量", "NoPay_", 4);
                    fdNoPay.setReadonly(true).setShortName("欠交数量");
                }
                DoubleField fdSrcapNum = new DoubleField(grid, "报废", "SrcapNum_", 3);
                fdSrcapNum.getEditor().setOnUpdate("onGridEdit()");
                fdSrcapNum.setReadonly(status != 0).setShortName("报废数量");

                //投产数量
                DoubleField fdNum = new DoubleField(grid, "投产", "Num_", 3);
                fdNum.getEditor().setOnUpdate("onGridEdit()");
                fdNum.setReadonly(true).setShortName("投产数量");

                String qualitiesStr = ((EnableABQualityManage) Application.getBean(EnableABQualityManage.class)).getValue(this);
                boolean isQualityManage = !"".equals(qualitiesStr);
                if (isQualityManage) {
                    //验退数量
                    DoubleField fdReturnNum = new DoubleField(grid, "验退数量", "QCRetNum_", 4);
                    fdReturnNum.setReadonly(status != 0);
                }

                //在制库存
                AbstractField fdDeptNumber = new DoubleField(grid, "在制", "DeptNum_", 3).setShortName("在制库存");
                //单价
                DoubleField fdPrice = new DoubleField(grid, "单价", "OriUP_", 4);
                fdPrice.getEditor().setOnUpdate("onGridEdit()");
                if (CustomerList.langWangCsmCorpNos().contains(getCorpNo())) {
                    // For corporations in this list, unit price is editable only on a draft and
                    // when the user's price control is read-write.
                    fdPrice.setReadonly((status != 0) || showInUP != TUserUPControl.upReadWrite).setShortName("加工单价");
                } else {
                    fdPrice.setReadonly(status != 0).setShortName("加工单价");
                }
                //单价固定不准修改
                if ("131033".equals(getCorpNo())) {
                    fdPrice.setReadonly(true);
                }
                //金额
                DoubleField fdAmount = new DoubleField(grid, "金额", "Amount_", 3);

                RadioField fdBA = new RadioField(grid, "状态", "ToBA_", 3);
                fdBA.add("未领", "已领").setShortName("领料状态");
                if ("214011".equals(getCorpNo())) {
                    DoubleField fdOverDays = new DoubleField(grid, "逾期天数", "OverDays_", 4);
                    fdOverDays.setReadonly(status != 0);
                }
                // 品质状况
                if (isQualityManage) {
                    StringField fdStatus = new StringField(grid, "品质状况", "Quality_", 4);
                    fdStatus.setOnclick(String.format("selectQualities('%s', this)", qualitiesStr));
                    fdStatus.setReadonly(status != 0);
                    fdStatus.createText((record, html) ->
                    {
                        String str = record.getString("Quality_");
                        if ("".equals(str)) {
                            String[] arr = qualitiesStr.split(",");
                            // An empty Quality_ falls back to the first entry of the
                            // comma-separated quality list, so on screen the row shows a grade
                            // even before one is chosen. isQualityManage guarantees the list
                            // string is non-empty here, and split always yields at least one
                            // element, so arr[0] exists.
                            html.print(escapeHtml(arr[0]));
                        } else {
                            html.print(escapeHtml(str));
                        }
                    });
                }
                // 添加插件，让动态数据可以扩充显示字段
                List<AbstractField> list = new ArrayList<>();
                pluginsList.forEach(plugins -> list.addAll(plugins.modify_attachGrid(this.jspPage.getForm(), grid)));
                // The delete column is offered only on drafts and not in scan mode. The phone
                // layout below uses the same condition.
                if (status == 0 && allowScan == false) {
                    grid.addComponent(fdDelete);
                }
                OperaField fdOpera2 = new OperaField(grid);
                fdOpera2.setField("opera2").setValue("备注").setName("备注").setShortName("");
                fdOpera2.createUrl((record, url) ->
                {
                    // The remark toggle targets the row id built from the record's position in the
                    // dataset, "tr<recNo>_1". It must match the id the grid gives the second line
                    // of the same record.
                    int nextLine = record.dataSet().recNo();
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", nextLine));
                });
                //复制项次按钮
                OperaField opera3 = null;
                if (CorpConfig.showOPCopyOpera(this)) {
                    opera3 = new OperaField(grid);
                    opera3.setValue("复制").setShortName("");
                    opera3.createUrl((record, url) ->
                    {
                        if (status == 0) {
                            url.setSite("TFrmBOMDayProduce.copyItem");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                        }
                    });
                }

                // 增加备注字段 cells
                new StringField(grid.getLine(1), "", "blank");
                StringField fdRemark = new StringField(grid.getLine(1), "备注", "Remark_", 2);
                fdRemark.setReadonly(status != 0);
                // The remark cell spans every master-line column except the leading blank cell.
                // With 20 master fields the remark gets colspan 19, so the detail row lines up
                // under the main row.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);


                if (TFrmBOMDayProduce.this.getClient().isPhone()) {
                    fdOutQty.createText((record, html) ->
                    {
                        String textBox = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s'  style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        if (allowScan == true)
                            textBox = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s' readonly='readonly' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";

                        Map<String, String> data = new HashMap<>();
                        data.put("It_", record.getString("It_"));
                        data.put("Rate1_", record.getString("Rate1_"));
                        data.put("OriUP_", record.getString("OriUP_"));
                        data.put("Remark_", record.getString("Remark_"));
                        data.put("SrcapNum_", record.getString("SrcapNum_"));
                        // The OutNum_ input carries the row's It_, Rate1_, OriUP_, Remark_ and
                        // SrcapNum_ as JSON in data-out_num_. onGridEdit_phone can then recompute
                        // the row from the input alone. When scanning is allowed, the same markup
                        // is rendered read-only, so quantities come only from scans.
                        html.println(textBox, escapeHtml(record.getString(fdOutQty.getField())), new Gson().toJson(data));
                    });
                    fdProcessFN1.createText((record, html) ->
                    {
                        html.println("<span role='%s'>%s</span>", fdProcessFN1.getField(), escapeHtml(record.getString(fdProcessFN1.getField())));
                    });
                    fdAmount.createText((record, html) ->
                    {
                        html.println("<span role='%s'>%s</span>", fdAmount.getField(), escapeHtml(record.getString(fdAmount.getField())));
                    });
                    fdNum.createText((record, html) ->
                    {
                        html.println("<span role='%s'>%s</span>", fdNum.getField(), escapeHtml(record.getString(fdNum.getField())));
                    });
                    fdSrcapNum.createText((record, html) ->
                    {
                        String textBox = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(textBox, fdSrcapNum.getField(), escapeHtml(record.getString(fdSrcapNum.getField())));
                    });
                    fdWatchStaffName.createText((record, html) ->
                    {
                        String textBox = "<input type='text' id='%s' role='%s' value='%s' style='width: 7em' onclick=\"selectDepartment_phone(this,'%s','%s')\"/>";
                        // Ids are prefixed with recNo so that each row's visible name box and its
                        // hidden code box are distinct. The picker then writes the code into the
                        // hidden input of the same row, with the field name as role.
                        html.println(textBox, record.dataSet().recNo() + fdWatchStaffName.getField(), fdWatchStaffName.getField(), escapeHtml(record.getString(fdWatchStaffName.getField())), fdWatchStaff.getField(), fdWatchStaff.getField());
                        textBox = "<input type='text' id='%s' role='%s' value='%s' style='display: none;'/>";
                        html.println(textBox, record.dataSet().recNo() + fdWatchStaff.getField(), fdWatchStaff.getField(), escapeHtml(record.getString(fdWatchStaff.getField())));
                    });
                    //制程
                    fdProcessName.createText((record, html) ->
                    {
                        //制程
                        String textBox = "<input type='text' id='%s' role='%s' value='%s' style='width: 7em' onclick=\"selectProcess_phone(this,'%s')\"/>";
                        html.println(textBox, record.dataSet().recNo() + fdProcessName.getField(), fdProcessName.getField(), escapeHtml(record.getString(fdProcessName.getField())), fdProcessCode.getField());
                        //制程代码
                        textBox = "<input type='text' id='%s' role='%s' value='%s' style='display: none;'/>";
                        // The hidden code input is paired with the visible name input above by the
                        // shared recNo prefix. The process picker fills it through the role named
                        // by fdProcessCode.
                        html.println(textBox, record.dataSet().recNo() + fdProcessCode.getField(), fdProcessCode.getField(), escapeHtml(record.getString(fdProcessCode.getField())));
                    });

                    if ("224023".equals(getCorpNo())) {
                        //员工代码+辅助人员
                        final String role1 = fdStaffCodesName.getField();
                        final String role2 = fdStaffCodes.getField();
                        if (status == 0) {
                            fdStaffCodesName.createText((record, html) ->
                            {
                                String textBox = "<input type='text' id='%s' role='%s' value='%s' style='width: 19em'\n" +
                                        "onclick=\"selectStaffCode_phone(this,'%s','%s')\"/>\n";
                                html.println(textBox, record.dataSet().recNo() + role1, role1, escapeHtml(record.getString(role1)), role2, role2);
                                textBox = "<input type='text' id='%s' role='%s' value='%s' style='display: none;'/>";
                                html.println(textBox, record.dataSet().recNo() + role2, role2, escapeHtml(record.getString(role2)));
                            });
                            // textBox1 takes, in order: id, role, value, width in em, the onclick
                            // function name and three arguments. The machine-head picker is called
                            // with the code field twice and "1".
                            final String textBox1 = "<input id='%s' type='text' role='%s' value='%s' style='width: %sem' onclick='%s(this,\"%s\",\"%s\",\"%s\")' oninput='onGridEdit_phone(this)'/>\n";
                            final String textBox2 = "<input id='%s' type='text' role='%s' value='%s' style='display: none;' onclick='this.select()' oninput='onGridEdit_phone(this)'/>\n";
                            final String role3 = fdMachineHead.getField();
                            final String role4 = fdMachineHeadName.getField();
                            fdMachineHeadName.createText((record, html) ->
                            {
                                // The hidden machine-head code input is printed before the visible
                                // name input. Both share the recNo prefix, so the picker can find
                                // its pair.
                                html.print(textBox2, record.dataSet().recNo() + role3, role3, escapeHtml(record.getString(role3)));
                                html.print(textBox1, record.dataSet().recNo() + role4, role4, escapeHtml(record.getString(role4)), 5, "selectStaffCode_phone", role3, role3, "1");
                            });
                        }
                    }

                    fdDefaultCW.createText((record, html) ->
                    {
                        String textBox = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(textBox, fdDefaultCW.getField(), escapeHtml(record.getString(fdDefaultCW.getField())));
                    });
                    if (status == 0 && allowScan == false)
                        grid.addLine().addItem(fdSeq, fdPartCode, fdDelete, opera3);
                    else
                        grid.addLine().addItem(fdSeq, fdPartCode);
                    grid.addLine().addItem(fdProcessName, fdPartCode2).setTable(true);
                    grid.addLine().addItem(fdMakeNum, fdProduceNum).setTable(true);
                    grid.addLine().addItem(fdProcessFN1, fdNum).setTable(true);

                    grid.addLine().addItem(fdOutQty, fdSrcapNum).setTable(true);


                    grid.addLine().addItem(fdPrice, fdAmount).setTable(true);
                    grid.addLine().addItem(fdDeptNumber, fdBA).setTable(true);
                    if ("224023".equals(getCorpNo())) {
                        grid.addLine().addItem(fdPartCode4).setTable(true);
                        grid.addLine().addItem(fdStaffCodesName).setTable(true); //员工代码+辅助人员放在一行
                        grid.addLine().addItem(fdMachineHeadName).setTable(true); //机台长代码+机台长放在一行
                    } else {
                        grid.addLine().addItem(fdPartCode4, fdWatchStaffName).setTable(true);
                    }
                    // Plugin fields are paired two per phone line. With an odd count the last
                    // field gets a line of its own without the table layout. For example, 5 fields
                    // give lines (0,1), (2,3) and (4).
                    for (int i = 0; i < list.size(); i = i + 2) {
                        if (i == (list.size() - 1)) {
                            grid.addLine().addItem(list.get(i));
                        } else {
                            grid.addLine().addItem(list.get(i), list.get(i + 1)).setTable(true);
                        }
                    }
                    grid.addLine().addItem(fdEnName);
                    grid.addLine().addItem(fdDefaultCW);
                } else {
                    List<AbstractField> items = new ArrayList<>();
                    items.add(fdPartCode3);
                    items.add(fdOrderNo);
                    items.add(fdOrderSeq);
                    items.add(fdWatchStaff);
                    items.add(fdWatchStaffName);
                    // For other corporations these two fields are null, because they are only
                    // created under the corp check above.
                    items.add(fdStaffCodes); //员工代码
                    items.add(fdStaffCodesName); //辅助人员
                    items.add(fdPartCode4);
                    items.add(fdEnName);
                    items.addAll(list);
                    if ("224023".equals(getCorpNo())) {
                        //机台长代码+机台长
                        items.add(fdMachineHead);
                        items.add(fdMachineHeadName);
                    }
                    // These fields are only non-null when enableOPFields is on. The list uses the
                    // same switch that created them.
                    if (CorpConfig.enableOPFields(this)) {
                        items.add(fdProcessFN); //公斤
                        items.add(fdWeightKg);  //小目
                        items.add(fdDia);       //线径
                        items.add(fdWIRENo);    //线材
                        items.add(fdTechnician); //技术员代码
                        items.add(fdTechnicianName); //技术员
                        items.add(fdDefectQty);
                    }
                    items.add(fdDefaultCW);

                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(dsLines -> dsLines.setVisible(!"".equals(dsLines.dataSet().getString("Remark_"))));

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Desktop columns come from the saved layout under this key. The last argument
                    // tells the manager whether the document is an editable draft.
                    gcm.loadFromMongo("TFrmBOMDayProduce.modify", items, (status == 0));
                }
                return null;
            }

            @Override
            public void initScript(UIFormHorizontal form) {
                int status = form.current().getInt("Status_");
                this.jspPage.addScriptFile("js/pur/TFrmBOMDayProdu_modify.js");
                this.jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce-4.js");
                this.jspPage.addScriptCode(html ->
                {
                    boolean supply = SupplyQuotationGrade.isOn(this);
                    html.println("Application.SupplyQuotationGrade=%s;", supply);
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
                //签核弹框
                this.jspPage.appendContent(html ->
                {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmBOMDayProduce.examine\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });

                // 领料弹框
                this.jspPage.appendContent(html ->
                {
                    html.println("<div id='appendBA' style='display: none;'>");
                    html.println("<div>");
                    html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                    html.println("领料部门：<input type='text' id='newDeptCode_name'");
                    html.println("placeholder='点击选择领料部门' readonly='readonly'/>");
                    html.println("<span>");
                    html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptCode_name')\">");
                    html.println("<img src='%s'></a>", ImageConfig.SEARCH_ICON());
                    html.println("</span>");
                    html.println("</div>");
                    html.println("<div>");
                    html.println("<input type='hidden' id='procCode' name='procCode'/>");
                    html.println("领料制程：<input type='text' id='newProcName' name='newProcName'");
                    html.println("readonly='readonly' placeholder='点击选择领料制程' />");
                    html.println("<span>");
                    html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                    html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                    html.println("</span>");
                    html.println("</div>");
                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<button onclick='submitBA()'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            @Override
            public void initBottom(UIFooter footer, int status) {

                //流程档ID
                String flowIt = getRequest().getParameter("flowIt");
                //单号
                String tbNo = getRequest().getParameter("tbNo");
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer,
                            null, "TFrmBOMDayProduce.examine");
                }
                int workType = dataOut().head().getInt("WorkType_");
                // "Add" appears only on a draft, for users with append permission, excluding one
                // user code. It is also hidden for a final-process document in scan mode, where
                // lines come from scanning instead.
                if (status == 0 && ps.isAppend() && !"18402016".equals(getUserCode()) && !(allowScan && workType == 2)) {
                    footer.addButton("增加", "TFrmBOMDayProduce.searchODToOP");
                    if (TFrmBOMDayProduce.this.getClient().isPhone()) {
                        if (EnableScanWPQRCode.isOn(this)) {
                            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                            String procCode = BAOPDefaultProcCode.value(this);
                            // Falls back to the code itself when no process with that code exists,
                            // so the scan button always gets a name.
                            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                            footer.addButton("扫一扫",
                                    String.format("javascript:scanQrcode('%s','%s','%s','','','','')",
                                            dataOut().head().getString("TBNo_"), procCode, procName));
                        }
                    }
                }
                if (status == 1 || status == 0) {
                    Plugins.attachFooter(getForm(), footer, "modify");
                    DataRow dataRow = new DataRow();
                    dataRow.setValue("tbNo", dataOut().head().getString("TBNo_"));
                    dataRow.setValue("status", status);
                    pluginsList.forEach(plugins -> plugins.modify_attachFooter(this, footer, dataRow));
                }

                //快印按钮只在手机端显示
                if (TFrmBOMDayProduce.this.isPhone() && "224023".equals(getCorpNo())) {
                    UrlRecord urlrecord = new UrlRecord();
                    urlrecord.setName("快印"); // 手机端导出数据快速打印
                    urlrecord.setSite("TFrmBOMDayProduce.sendPrint");
                    urlrecord.putParam("service", getServiceDownload());
                    urlrecord.putParam("key", getServiceDownloadExportKey());
                    urlrecord.putParam("tbNo", dataOut().head().getString("TBNo_"));
                    urlrecord.putParam("status", String.valueOf(status));
                    urlrecord.putParam("class", "TExportTranOP");
                    urlrecord.putParam("printClassName", "TRptTranOP");
                    footer.addButton("快印", urlrecord.getUrl());
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp pnlHelp = new UISheetHelp(toolbar);
                pnlHelp.addLine("修改生产报工单");
                if (!jspPage.getForm().getClient().isPhone()) {
                    pnlHelp.addLine("栏位简写说明：");
                    pnlHelp.addLine("生产数量->生产 | 已报数量->已报");
                    pnlHelp.addLine("投产数量->投产 | 转出数量->转出");
                    pnlHelp.addLine("报废数量->报废 | 在制库存->在制");
                    pnlHelp.addLine("领料状态->状态 | 加工单价->单价");
                }
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double amount = 0;
                double num = 0;
                double outNum = 0;
                double srcapNum = 0;
                // Totals are summed over every line. An empty dataset shows zeros.
                dataOut.first();
                while (dataOut.fetch()) {
                    amount = amount + dataOut.getDouble("Amount_");
                    num = num + dataOut.getDouble("Num_");
                    outNum = outNum + dataOut.getDouble("OutNum_");
                    srcapNum = srcapNum + dataOut.getDouble("SrcapNum_");
                }

                UIComponent div = new UIComponent(section);
                new StrongItem(div).setName("本单金额").setValue(amount).setId("totalAmount");
                new StrongItem(div).setName("，投产数量").setValue(num).setId("totalNum");

                div = new UIComponent(section);
                new StrongItem(div).setName("转出数量").setValue(outNum).setId("totalOutNum");
                new StrongItem(div).setName("，报废数量").setValue(srcapNum).setId("totalSrcapNum");

            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                DataRow head = dataOut.head();
                int status = head.getInt("Status_");
                int workType = head.getInt("WorkType_");
                String tbNo = head.getString("TBNo_");

                UISheetUrl pnlUrl = new UISheetUrl(toolbar);
                //查看签核记录
                if (status == 2) {
                    pnlUrl.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
                if (status == 0) {
                    pnlUrl.addUrl().setName("更新加工单价").setSite("TFrmBOMDayProduce.updateOriUP");
                    pnlUrl.addUrl().setName("导入上部门报工明细").setSite("TFrmBOMDayProduce.importFromDept");
                    // 扫描条码按钮
                    if (workType == 2 && allowScan) {
                        pnlUrl.addUrl().setName("条码扫描").setSite("TFrmBOMDayProduce.scanBarcode");
                    }
                    pnlUrl.addUrl().setName("报废录入").setSite("TFrmBOMDayProduce.importSrcap");
                    // 送检功能
                    pnlUrl.addUrl().setSite("TFrmBOMDayProduce.submission").setName("送检").putParam("tbNo", tbNo);
                    Plugins.attachMenu(getForm(), pnlUrl, "modify");
                }

                if (CusMenus.isOrderMenu(this, "FrmPartLotNo"))
                {
                    if (workType == 2) {
                        pnlUrl.addUrl().setName("分箱数据维护").setSite("TFrmBOMDayProduce.prodayDetail").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
                    }
                }

                pluginsList.forEach(plugins -> plugins.modify_attachUrl(this, pnlUrl, dataOut));

                // Ticket copy and paste are hidden for this one user code, which instead gets the
                // "generate report" link on confirmed documents below.
                if (!"18402016".equals(getUserCode())) {
                    CredentialTicket currentTicket = TicketFactory.create(head.getString("TB_"));
                    CredentialTicket memoryTicket = TicketFactory.load(this);
                    currentTicket.setTBNo(tbNo);
                    // Copying is offered only when the in-memory ticket is not already this
                    // document. Paste is offered only on a draft when some ticket is held.
                    if (!currentTicket.equals(memoryTicket)) {
                        UrlRecord item = pnlUrl.addUrl();
                        item.setName("复制此单到内存");
                        item.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));

                        if (status == 0 && memoryTicket != null) {
                            UrlRecord item2 = pnlUrl.addUrl();
                            item2.setName("粘贴");
                            item2.setSite(memoryTicket.getPasteUrl("TFrmBOMDayProduce.modify", tbNo));
                        }
                    }
                }

                if (status == 1) {
                    if (head.getInt("Process_") != 2 && head.getInt("Process_") != 2) {
                        if ("18402016".equals(getUserCode())) {
                            pnlUrl.addUrl().setName("生成报工单").setSite("TFrmBOMDayProduce.createOP").putParam("tbNo", tbNo);
                        }
                    }
                }


                UrlRecord item2 = pnlUrl.addUrl();
                item2.setName("表格自定义");
                item2.setSite("TFrmBOMDayProduce.setCustomGrid");
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile exportFile) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");
                UrlRecord item = section.addUrl();
                item.setName("生产报工单");
                item.setSite("TFrmBOMDayProduce.sendPrint");
                item.putParam("service", export.getService());
                item.putParam("key", export.getKey());
                item.putParam("tbNo", tbNo);
                item.putParam("status", status);
                item.putParam("class", "TExportTranOP");
                item.putParam("printClassName", "TRptTranOP");

                //批号打印
                if ("224023".equals(getCorpNo()) && TFrmBOMDayProduce.this.isPhone()) {
                    UrlRecord item2 = section.addUrl();
                    item2.setName("批号打印");
                    item2.setSite("TFrmBOMDayProduce.sendPrint");
                    item2.putParam("service", export.getService());
                    item2.putParam("key", export.getKey());
                    item2.putParam("tbNo", tbNo);
                    item2.putParam("status", status);
                    item2.putParam("class", "TExportTranOP");
                    item2.putParam("printClassName", "TRptTranOPDetail");
                    item2.putParam("label", "true");
                }

                Plugins.attachPrint(getForm(), section, tbNo, export, status, "modify");
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                // 记录当前购物车
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // Only draft documents stay in the shopping buffer with their line count. Any
                // other status removes the entry.
                if (status == 0) {
                    shop.write(TBType.OP, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.OP, tbNo);
                }

                // 设置当前部门，用来显示部门库存
                buff.setValue("deptCode", head.getString("DeptCode_"));

                // 获得部门库存
                dataOut.first();
                // Department stock is refreshed for every line from the header's department and
                // the year-month of the document date. The head therefore needs a valid TBDate_.
                while (dataOut.fetch()) {
                    dataOut.setValue("DeptNum_", ManufactureTools.getDeptStock(this,
                            head.getFastDate("TBDate_").getYearMonth(),
                            dataOut.getString("PartCode_"),
                            head.getString("DeptCode_")));
                }
            }
        };

        build.setFormId("TFrmBOMDayProduce");
        build.setFormName("生产报工单");
        build.setServiceDownload("TAppODToTB.download");
        build.setServiceModify("TAppODToTB.Modify");
        build.setServiceUpdateStatus("TAppODToTB.update_status");
        build.setServiceWorkFlowStatus("TAppODToTB.updateFlowH_B");
        return build.execute();
    }

    /**
     * Escapes the five HTML-special characters so that field values are safe inside element text
     * and quoted attributes. Null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}

package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    /**
     * 新增替换对象
     *
     * @return IPage
     */
    public IPage appendReplacePartCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.selectReplaceProduct");
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.replacePartCode")) {
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请勾选需要新增的替换材料");
                return new RedirectPage(this, "TFrmTranBA.selectReplaceProduct");
            }

            // 取得最终产品代码
            String partCode = getRequest().getParameter("partCode");
            // 构建调用参数
            DataSet dataIn = new DataSet();
            // Every checked code becomes one body row under a single final part code in the head.
            dataIn.head().setValue("PartCode_", partCode);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("RePartCode_", item);
            }
            // 调用服务写入替换材料
            ServiceSign svr = StockServices.SvrPartReplace.appendReplacePartCode.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBA.selectReplaceProduct");
            }

            buffR.setValue("msg", "替换商品添加成功！");
            return new RedirectPage(this, "TFrmTranBA.replacePartCode");
        }
    }

    /**
     * 商品替换
     *
     * @return IPage
     */
    public IPage replace() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.replacePartCode");
             MemoryBuffer buffW = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.workPlanDetailBA")) {
            // 请先勾选逻辑
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buffR.setValue("msg", "请先勾选替换的材料");
                return new RedirectPage(this, "TFrmTranBA.replacePartCode");
            }

            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            String choose = getRequest().getParameter("choose");
            String wpNo = getRequest().getParameter("wpNo");

            // 构建调用参数
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo).setValue("It_", it);
            double total = 0.0;
            for (String item : items) {
                dataIn.append();
                // Each checked value is expected as "partCode`quantity". A value without a
                // backtick throws ArrayIndexOutOfBoundsException here.
                dataIn.setValue("RePartCode_", item.split("`")[0]);
                dataIn.setValue("ReplaceNum_", item.split("`")[1]);
                total += dataIn.getDouble("ReplaceNum_");
            }
            // The head carries the sum of all replacement quantities. For example, 2 and 3.5 give
            // 5.5.
            dataIn.head().setValue("ReplaceNum_", total);
            ServiceSign svr = StockServices.SvrPartReplace.replacePartBA.callLocal(this, dataIn);
            if (svr.isFail()) {
                buffR.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBA.replacePartCode");
            }

            // The choose flag decides where the user returns after a successful replace: true goes
            // back to the work plan detail with wpNo, and anything else goes back to the sheet in
            // modify.
            if ("true".equals(choose)) {
                buffW.setValue("msg", "商品替换完成！");
                return new RedirectPage(this, "TFrmTranBA.workPlanDetailBA").put("wpNo", wpNo);
            } else {
                buff.setValue("msg", "商品替换完成！");
                return new RedirectPage(this, "TFrmTranBA.modify").put("tbNo", tbNo);
            }
        }
    }

    /**
     * 料号替换查询
     *
     * @return IPage
     * @throws ServiceExecuteException
     */
    public IPage replaceLog() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单");
        header.setPageTitle("材料替换明细查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("材料替换明细查询");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranBA.replaceLog")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            DataRow dataRow = new DataRow();
            // The search defaults to the last month up to today, capped at 500 records.
            dataRow.setValue("start_date_time_", new FastDate().inc(Datetime.DateType.Month, -1));
            dataRow.setValue("end_date_time_", new FastDate());
            // The maxRecord field also sits in the search row, so the custom search button can
            // adjust it.
            dataRow.setValue("maxRecord", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TFrmTranBA.replaceLog");
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            {
                SsrFormStyleDefault style = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("主商品",
                        "FinalPartCodeText_"), "maxRecord"));
                search.addBlock(style.getString("原始材料", "PartCodeText_"));
                search.addBlock(style.getString("替换材料", "RePartCodeText_"));
                search.addBlock(style.getDateRange("替换日期", "start_date_time_", "end_date_time_"));
            }
            // 引用配置
            search.loadConfig(this);
            // Request values override the defaults only when the request carries the submit
            // parameter.
            search.readAll(getRequest(), "submit");

            // 调用查询服务取得替换记录
            ServiceSign svr = StockServices.SvrPartReplace.logSearch.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones get a stacked card layout, while other clients get a grid with the same
            // fields.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                {
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getIt());
                    block4.slot1(chunkStyle2.getDescSpecField(dataOut, "FinalPartCode").title("产品")
                            .descField("FinalPartDesc").specField("FinalPartSpec").row());
                    VuiBlock2201 block01 = new VuiBlock2201(chunk);
                    block01.slot0(chunkStyle.getString2("产品编号", "FinalPartCode"));
                    block01.slot1(chunkStyle.getString2("原始类别", "partClass"));
                    VuiBlock1101 block02 = new VuiBlock1101(chunk);
                    block02.slot0(chunkStyle2.getDescSpecField(dataOut, "PartCode_").title("原始品名规格")
                            .partCode("PartCode_").descField("Desc_").specField("Spec_").row());
                    VuiBlock2201 block03 = new VuiBlock2201(chunk);
                    block03.slot0(chunkStyle.getString2("替品编号", "RePartCode_"));
                    block03.slot1(chunkStyle.getString2("替品类别", "rePartClass"));
                    VuiBlock1101 block04 = new VuiBlock1101(chunk);
                    block04.slot0(chunkStyle2.getDescSpecField(dataOut, "RePartCode_").title("替品品名规格")
                            .descField("ReDesc_").specField("ReSpec_").row());
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "产品编号", "FinalPartCode", 6);
                DescSpecField col1 = new DescSpecField(grid, "产品", "FinalPartCode");
                col1.setDescField("FinalPartDesc");
                col1.setSpecField("FinalPartSpec");
                new StringField(grid, "原始类别", "partClass", 6);
                new StringField(grid, "原始编号", "PartCode_", 6);
                StringField field = new StringField(grid, "原始品名规格", "PartCode_", 12);
                field.createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", record.getString("PartCode_"));
                    url.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(),
                            record.getString("Desc_"), record.getString("Spec_"));
                });
                new StringField(grid, "替品类别", "rePartClass", 6);
                new StringField(grid, "替品编号", "RePartCode_", 6);
                StringField field1 = new StringField(grid, "替品品名规格", "RePartCode_", 12);
                field1.createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", record.getString("RePartCode_"));
                    url.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(),
                            record.getString("ReDesc_"), record.getString("ReSpec_"));
                });
                new DateTimeField(grid, "替换时间", "ReplaceDate_");
            }
            // 返回信息至前端
            String msg = jspPage.getValue(buff, "msg");
            // A pending message is shown once and then cleared, so it does not reappear on reload.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 删除单身
     *
     * @return IPage
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            // The sheet number comes from the modify buffer rather than the request, so this works
            // only after modify has stored it.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // 调用"deleteBody"服务写入数据库
            ServiceSign svr = ManufactureServices.TAppTranBA.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranBA.modify");
    }

    /**
     * 增加生产领料开始方法1 选择部门信息
     *
     * @return IPage
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.appendHead")) {
            // The user's default outbound warehouse is parked for appendHead, which runs after the
            // department is chosen.
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }

        // 选择部门信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "登记生产领料");
            // 创建成功或失败之后返回的窗口
            buff.setValue("proirPage", "TFrmTranBA");
            // 点击选中部门之后的跳转窗口
            buff.setValue("selectTarget", "TFrmTranBA.appendHead");
        }

        // SelectDeptInfo reads the three values above and sends the chosen department on to
        // appendHead.
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * 增加生产领料开始方法2 创建单据头
     *
     * @return IPage
     */
    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.appendHead");
             MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank user default warehouse falls back to the corporation's default CW code.
            String def = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = new DataRow();
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("CorpNo_", this.getCorpNo());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("TB_", TBType.BA.name());
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Tax_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("PayType_", 1);
            headIn.setValue("CashAmount_", 0);
            headIn.setValue("WHCode_", def);

            // 调用"append"数据库写入服务
            ServiceSign svr = ManufactureServices.TAppTranBA_append.execute.callLocal(this, headIn);
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");

            // On success, the new sheet number goes into the URL because modify reads tbNo from
            // the request.
            return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        // 根据窗体执行选品服务
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBA.selectProduct");
        // This reads the owner page's buffer directly through Redis to pick up its cwCode. The
        // buffer is opened here without closing or writing anything.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.BA.name());
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             TranBARecord obj = new TranBARecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBA = obj.open(tbNo);

            // 取得仓别列表
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }

            // 判断仓别是否存在
            if (!svr2.dataOut().locate("CWCode_", dsBA.head().getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }

            // 判断启动分仓管理
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 将商品添加到领料单中
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();

                // 判断原始代码是否包含原始商品编号和领料转换数量
                if (partCode.contains("`")) {
                    // Each picked code may carry a backtick suffix of the form code`factor. The
                    // part before it is the real part code, and the part after it multiplies the
                    // picked quantity. For example, 3 picked with "A001`2.5" becomes 7.5 of A001,
                    // rounded to two decimals.
                    String[] str = partCode.split("`");
                    partCode = str[0];
                    // A suffix that is not a number throws NumberFormatException. The outer catch
                    // turns that into a message, and nothing on the sheet is saved.
                    double assNum = Double.parseDouble(str[1]);
                    num = Utils.roundTo(num * assNum, -2);
                }

                // 调用"selectProduct"服务返回对象信息
                ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("TB_", TBType.BA.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet data = svr1.dataOut();

                // A part already on the sheet only has its quantity raised, so picking the same
                // code twice never adds a second body line. Lookup is by part code only, so a line
                // with another warehouse still merges.
                if (dsBA.locate("PartCode_", partCode)) {
                    dsBA.setValue("Num_", dsBA.getDouble("Num_") + num);
                } else {
                    // When the service returns no row for a new part, nothing is appended. The
                    // Num1_ and OriAmount_ lines below then still write to whatever record is
                    // current.
                    if (!data.eof()) {
                        dsBA.append();
                        dsBA.copyRecord(data.current(), new String[]{"Desc_", "Spec_", "Unit_", "OriUP_",
                                 "Stock_", "UPControl_", "Rate1_"},
                                new String[]{"Desc_", "Spec_", "Unit_", "OriUP_",
                                "CurStock_", "UPControl_", "Rate1_"});
                        dsBA.setValue("Num_", num);
                        dsBA.setValue("SpareNum_", 0);
                        dsBA.setValue("CorpNo_", dsBA.head().getString("CorpNo_"));
                        // The line number is taken from the record's position just after append,
                        // so it follows the current size of the sheet.
                        dsBA.setValue("It_", dsBA.recNo());
                        dsBA.setValue("TBNo_", tbNo);
                        dsBA.setValue("PartCode_", partCode);
                        // With split-warehouse control on, each line takes the warehouse the part
                        // lookup returned. With it off, every line takes the head warehouse.
                        if (cwctrl) {
                            dsBA.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsBA.setValue("CWCode_", dsBA.head().getString("WHCode_"));
                        }
                        dsBA.setValue("CostUP_", 0);
                        dsBA.setValue("Final_", false);
                        // A zero Rate1_ is forced to 1 so that the Num1_ division below never
                        // divides by zero for new lines. Merged lines keep the rate they already
                        // had.
                        if (dsBA.getDouble("Rate1_") == 0) {
                            dsBA.setValue("Rate1_", 1);
                        }
                    }
                }
                // 计算第一单位数量
                dsBA.setValue("Num1_", dsBA.getDouble("Num_") / dsBA.getDouble("Rate1_"));
                // 计算原币金额
                dsBA.setValue("OriAmount_", dsBA.getDouble("OriUP_") * dsBA.getDouble("Num_"));
            }
            // Nothing is written until every picked item has been applied. An early return on a
            // service failure therefore leaves the sheet unchanged.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dsBA.size());
            // The cart count is recorded only after a successful save, using the total number of
            // lines on the sheet.
            Application.getBean(this, ShoppingImpl.class).write(TBType.BA, tbNo, dsBA.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }
}

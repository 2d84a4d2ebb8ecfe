package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Production material requisition form.
 */
@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage mergeBA() {
        // Messages written here go to the buffer keyed by this form's name, which the list page
        // reads after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBA.class.getSimpleName())) {
            String[] items = this.getRequest().getParameterValues("items");
            if (items != null && items.length != 0) {
                DataSet dataIn = new DataSet();
                for (String item : items) {
                    // Each item is expected as "number`status"; only status "0" may be merged, and
                    // any other status rejects the whole request before the service is called.
                    String[] arr = item.split("`");
                    if (!"0".equals(arr[1])) {
                        buff.setValue("msg", "生效或作废的单据不能合并");
                        return new RedirectPage(this, TFrmTranBA.class.getSimpleName());
                    }

                    dataIn.append();
                    dataIn.setValue("TBNo_", arr[0]);
                }

                ServiceSign svr = ManufactureServices.TAppTranBA.mergeBA.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    String tbNo = svr.dataOut().head().getString("tbNo");
                    buff.setValue("msg", String.format("合并领料单成功,单号为 %s", tbNo));
                }
                return new RedirectPage(this, TFrmTranBA.class.getSimpleName());
            } else {
                buff.setValue("msg", "请先勾需要合并的单据");
                return new RedirectPage(this, TFrmTranBA.class.getSimpleName());
            }
        }
    }

    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBA.class.getSimpleName(), "生产领料单");
        header.addLeftMenu(String.format("%s.modify", TFrmTranBA.class.getSimpleName()), "修改领料单");
        header.setPageTitle("从Excel导入");

        //表单开始
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp items=new UISheetHelp(toolbar);
        items.addLine("注：导入生产领料单一次不能超过500笔");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        //如果是导入时
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        //开始导入
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranBA.importExcel");
            imp.init();
            //导出模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            //导入的数据
            String tbNo = getRequest().getParameter("tbNo");
            // Without the import flag the request is a plain page load and only the form is shown.
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSet = imp.dataSet();
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            } else {
                // Each fetched row describes one uploaded file; every file is read and appended to
                // the same requisition in turn.
                while (dataSet.fetch()) {
                    DataSet data = imp.readFileData(dataSet.current());
                    this.excelAppend(data, tbNo);
                }
            }
            // tbNo is passed on so the modify page opens the requisition that was just filled.
            return new RedirectPage(this, String.format("%s.modify", TFrmTranBA.class.getSimpleName())).put("tbNo", tbNo);
        } catch (ColumnValidateException err) {
            // The column index is shown one higher than the exception reports, so columns read
            // from one for the user.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            // Exception text is escaped before it goes into the page, because it may carry cell
            // content from the uploaded file.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Replaces the five HTML-special characters with entities; null stays null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Appends the rows of one parsed Excel sheet to requisition tbNo, then saves it, sets the
     * success message for the modify page and records the line count through ShoppingImpl.
     */
    private void excelAppend(DataSet data, String tbNo) throws WorkingException, DataValidateException, DataQueryException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBA.class.getSimpleName() + ".modify");
             TranBARecord obj = new TranBARecord(this)) {
            DataSet dsBA = obj.open(tbNo);
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            while (data.fetch()) {
                String partCode = data.getString("PartCode_");
                double num = data.getDouble("Num_");
                // Zero or negative quantities stop the whole import rather than skipping the line.
                if (num <= 0.0D) {
                    throw new DataValidateException("Excel中存在的数量小于或等于0的商品，不允许导入！");
                }
                String remark = data.getString("Remark_");
                // The warehouse sent with the lookup comes from the modify page's user buffer, not
                // from the request.
                ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("TB_", TBType.BA.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
                if (svr1.isFail()) {
                    throw new WorkingException(svr1.message());
                } else {
                    DataSet set = svr1.dataOut();
                    if (set.eof()) {
                        throw new DataQueryException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
                    }
                    // Parts with Classify_ 1 are turned away; only ordinary parts may be imported
                    // this way.
                    if (set.getInt("Classify_") == 1) {
                        throw new DataValidateException(String.format("商品 %s 为型号商品，不允许导入！", partCode));
                    }

                    if (dsBA.locate("PartCode_", partCode)) {
                        // Rows for a part code already on the sheet are merged by adding
                        // quantities, so importing the same part twice (or across files) sums into
                        // one line instead of adding a duplicate.
                        dsBA.setValue("Num_",  dsBA.getDouble("Num_")  + num);
                    } else {
                        dsBA.append();
                        dsBA.copyRecord(set.current(),
                                new String[]{"Desc_", "Spec_","Unit_", "OriUP_", "Stock_", "UPControl_", "Rate1_"},
                                new String[]{"Desc_", "Spec_","Unit_", "OriUP_", "CurStock_", "UPControl_", "Rate1_"});
                        dsBA.setValue("Num_", num);
                        dsBA.setValue("Remark_", remark);
                        dsBA.setValue("SpareNum_", 0);
                        dsBA.setValue("CorpNo_", dsBA.head().getString("CorpNo_"));
                        // It_ takes the record number right after append, so new lines are
                        // numbered after the rows the sheet already held.
                        dsBA.setValue("It_", dsBA.recNo());
                        dsBA.setValue("TBNo_", tbNo);
                        dsBA.setValue("PartCode_", partCode);
                        // With per-line warehouses on, each line takes the warehouse the stock
                        // lookup returned; otherwise every line takes the header warehouse.
                        if (cwctrl) {
                            dsBA.setValue("CWCode_", set.getString("CWCode_"));//分仓库
                        } else {
                            dsBA.setValue("CWCode_", dsBA.head().getString("WHCode_"));//合仓库
                        }
                        dsBA.setValue("CostUP_", 0);
                        dsBA.setValue("Final_", false);
                        if (dsBA.getDouble("Rate1_") == 0) {
                            dsBA.setValue("Rate1_", 1);
                        }
                    }
                    // Rate1_ is kept nonzero for new rows by the default above, so Num1_ is Num_
                    // divided by the unit rate, e.g. 12 at rate 6 gives 6/... 12/6 = 2. A row
                    // found by locate keeps the rate it already had.
                    dsBA.setValue("Num1_", dsBA.getDouble("Num_") / dsBA.getDouble("Rate1_"));
                    // Amount is recomputed from the total quantity on every pass, so a merged row
                    // reflects the summed Num_, e.g. 10 at unit price 2.5 gives 25.
                    dsBA.setValue("OriAmount_", dsBA.getDouble("OriUP_") * dsBA.getDouble("Num_"));
                }
            }
            // All lines of one file are saved in a single modify after the loop; any exception
            // thrown earlier leaves nothing from this file saved.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            buff.setValue("msg", "添加成功！");

            ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
            impl.write(TBType.BA, tbNo, dsBA.size());
        }
    }

}

/*
 * Builds a search page that sums MRP plan records by level. A search form, tied to a per-user
 * memory buffer, is filled from the request, and its row is sent to the local
 * SvrMrpBomTotal.search service. The returned data set fills a grid. Each row links to the MRP
 * bill edit page and to the level detail page, which opens in review mode only for rows flagged
 * final_. On a phone the grid columns are regrouped into three lines.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UISearchPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TPur", name = "MRP制令阶次汇总表", group = MenuGroupEnum.日常操作)
@Description("MRP制令阶次汇总表")
@Permission("make.purchase.manage")
@Scope("prototype")
@Component
public class FrmMrpBomTotal extends CustomForm {

    @Override
    public IPage execute() {
        UISearchPage jspPage = new UISearchPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("MRP制令阶次汇总表");

        // The buffer is keyed by the user code and this form's name, so each user's search values
        // are kept apart; try-with-resources closes it once the page has been built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBomTotal")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // 设置交互位置，会产生一个form表单，指向位置就是action属性的值
            search.action("FrmMrpBomTotal").buffer(buff).dataRow(new DataRow()).strict(false);
            // 为开启缓存进行的配置
            search.templateId(getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The plan number input is paired with a custom search button that also carries the
            // MaxRecord_ row limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("计划单号", "mrp_no_"), "MaxRecord_"));
            // Sets a default of 500 rows before readAll, which reads the submitted request into
            // this same row.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getString("阶次", "level_"));
            // An empty key applies no review filter; 0 selects pending rows and 1 selects reviewed
            // rows.
            search.addBlock(formStyle.getString("审核状态", "process_")
                    .toMap("", "所有状态")
                    .toMap("0", "待审核")
                    .toMap("1", "已审核"));
            search.loadConfig(this);
            // The service call below must come after loadConfig and readAll, because only then
            // does dataRow hold the submitted criteria.
            search.readAll(getRequest(), "submit");
            // 开始搜索数据
            ServiceSign svr = TradeServices.SvrMrpBomTotal.search.callLocal(this, search.dataRow());
            // On failure the service message is shown and the page returns without building a
            // grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "MRP单号", "mrp_no_", 5);
            col1.setShortName("");
            // 如果存在需要超链接转向的值，使用以下方法重写超链接
            col1.createUrl((record, url) -> {
                url.setSite("FrmMrpBom.modify");
                url.putParam("tbNo", record.getString("mrp_no_"));
            });
            StringField col3 = new StringField(grid, "阶次", "level_", 5);
            StringField col4 = new StringField(grid, "数量合计", "sum_num_", 5);
            StringField col5 = new StringField(grid, "笔数合计", "record_num_", 5);
            AbstractField opera = new OperaField(grid, "审核", 3).setShortName("");
            // Rows not marked final_ get a blank cell. Final rows get a detail link with
            // choose=true, labelled reviewed when process_ is true and pending otherwise.
            opera.createText((record, html) -> {
                if (record.getBoolean("final_")) {
                    String process = "";
                    if (record.getBoolean("process_"))
                        process = "已审核";
                    else
                        process = "待审核";
                    html.print("<a href=\"FrmMrpBomDetail.execute?mrpNo=%s&level=%s&choose=true\">%s</a>",
                            record.getString("mrp_no_"), record.getString("level_"), process);
                } else
                    html.print(" ");
            });
            AbstractField opera2 = new OperaField(grid, "查看", 3).setShortName("");
            opera2.setValue("查看");
            // Uses the same mrpNo and level as the review link but always passes choose=false, so
            // the detail page opens for viewing.
            opera2.createUrl((record, url) -> {
                url.setSite("FrmMrpBomDetail.execute");
                url.putParam("mrpNo", record.getString("mrp_no_"));
                url.putParam("level", record.getString("level_"));
                url.putParam("choose", "false");
            });
            // 为手机端显示
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera2, opera);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Any other function id is routed through the default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

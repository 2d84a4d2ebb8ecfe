/*
 * Builds a page showing one lot number's details. It reads lotNo from the request and calls the
 * TAppODToTB lotNoInfo service with it as LotNo_. It stops early with a message on an empty
 * number, a failed call or an empty result. Otherwise it links to editing the report the result
 * names, prints the escaped lot number, then adds one line per visible field configured by
 * LotNoInfoManager, each value taken from the result's current row.
 */
package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.LotNoInfoManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 展示批号详情
 */
@Component("lotNoInfo")
@Webform(module = "TMake", name = "批号信息", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Scope("prototype")
public class FrmLotNoInfo extends CustomForm {
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("批号信息");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 页面说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("批号详情");

        jspPage.addCssFile("css/sheetCard.css");

        String lotNo = getRequest().getParameter("lotNo");
        // Checked before the service call so no request is made for a blank lot number; past this
        // point escapeHtml gets a non-null string.
        if (Utils.isEmpty(lotNo)) {
            jspPage.setMessage("批号不允许为空！");
            return jspPage;
        }

        ServiceSign svr = ManufactureServices.TAppODToTB.lotNoInfo.callLocal(this, DataRow.of("LotNo_", lotNo));
        // isFail passes the failure message to showError and returns true, leaving the page with
        // only that error.
        if (svr.isFail(jspPage::showError)) {
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        // eof on the returned set means no rows; otherwise the cursor sits on the first row, which
        // every later getString reads.
        if (dataOut.eof()) {
            jspPage.setMessage("未找到批号的相关记录！");
            return jspPage;
        }
        // The report number for the edit link comes from the result row, not from the request.
        header.addLeftMenu(String.format("TFrmBOMDayProduce.modify?tbNo=%s", dataOut.getString("TBNo_")), "修改报工单");

        UISheetCard sheetCard = new UISheetCard(jspPage.getDocument().getContent());
        sheetCard.setCaption("批号信息");

        LotNoInfoManager lm = new LotNoInfoManager(this);

        // The request value is escaped before being wrapped in the paragraph markup, so characters
        // like < show as text.
        new UIText(sheetCard).setText(String.format("<p style='font-size:20px;'>%s</p>", escapeHtml(lotNo)));

        // 加载批号字段并设置到页面
        lm.loadLotNoInfo().forEach(item -> {
            // Fields with isShow_ false are skipped; each shown one prints as title：value from the
            // column getField_ names, e.g. title 数量 on a column holding 5 prints 数量：5.
            if (item.isShow_()) {
                new UIText(sheetCard).setText(String.format("%s：%s", item.getTitle_(), dataOut.getString(item.getField_())));
            }
        });

        return jspPage;
    }

    /**
     * Replaces the five HTML special characters with entities; for example a<b becomes a&lt;b.
     * Other characters pass through unchanged.
     */
    private static String escapeHtml(String text) {
        // Sized to the input length; each entity adds characters, so the builder grows as needed.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Hands the requested function name to the inherited callDefault.
     */
    public String _call(String function) throws Exception {
        return super.callDefault(function);
    }
}

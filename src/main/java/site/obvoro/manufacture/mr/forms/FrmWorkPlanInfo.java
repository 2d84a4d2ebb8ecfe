/*
 * Shows one work dispatch order as a sheet card. execute reads tbNo from the request and, when a
 * StdCommon customer check holds, redirects to the process page searched by that number. Otherwise
 * it builds the page and requires tbNo. It then downloads the order through TAppMakePlan.download
 * and prints fields from the first record.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.StdCommon;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Component("wpInfo")
@Webform(module = "TMake", name = "派工信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
@LastModified(name = "王五", date = "2023-12-18")
public class FrmWorkPlanInfo extends CustomForm {
    @Override
    public IPage execute() throws Exception {
        String tbNo = getRequest().getParameter("tbNo"); // 派工单号
        // This redirect runs before the empty check below, so a missing tbNo is passed on as an
        // empty wkNo.
        if (StdCommon.CUSTOMER_HengWang(this))
            return new RedirectPage(this, String.format("FrmTechnologicalProcess.searchByWKNo?wkNo=%s", tbNo));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", "派工计划");
        header.setPageTitle("派工信息");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("派工详情");
        jspPage.addCssFile("css/sheetCard.css");

        // 获取url传参
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("派工单号不允许为空！");
            return jspPage;
        }
        // 拉取派工单数据
        DataSet dataOut = ManufactureServices.TAppMakePlan.download
                .callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();
        // An empty result means no order matched, so no card is built.
        if (dataOut.eof()) {
            jspPage.setMessage("未找到派工单相关记录！");
            return jspPage;
        }

        UISheetCard section1 = new UISheetCard(jspPage.getDocument().getContent());
        section1.setCaption("派工信息");

        new UIText(section1).setText(String.format("派工单号：%s", tbNo));
        new UIText(section1).setText(String.format("派工日期：%s", dataOut.getFastDate("TBDate_")));
        new UIText(section1).setText(String.format("派工部门：%s", dataOut.getString("DeptName")));
        // The order number joins order and line with a hyphen, e.g. SO001 and 3 give SO001-3.
        new UIText(section1).setText(String.format("订单号：%s",  dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")));
        new UIText(section1).setText(String.format("品名规格：%s",  dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")));
        // The #.## pattern keeps at most two decimals and drops trailing zeros, e.g. 8.0 shows as
        // 8 and 12.5 as 12.5.
        new UIText(section1).setText(String.format("派工数量：%s",  Utils.formatFloat("#.##", dataOut.getDouble("PlanNum_"))));
        new UIText(section1).setText(String.format("生产数量：%s",  Utils.formatFloat("#.##", dataOut.getDouble("MakeNum_"))));

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}

/*
 * Turns a scanned QR code into a redirect and shows a department asset's details. execute sends
 * the request's code parameter to the remote scan service and parses the JSON in its data_ field.
 * It then redirects either to the actual_url_ that field names or to this form's detail entry for
 * the asset. isPhone decides, from the User-Agent header, whether a device=phone flag goes along.
 * detail reads AssetNo_ from the request, loads the asset through the local
 * SvrWareDept.getWareDept service and lists its fields on a sheet card.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIText;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "pa", name = "资产信息", group = MenuGroupEnum.其它工具)
@Permission("guest")
@Scope("prototype")
public class FrmWareDeptInfo extends AbstractForm {
    private static final Logger log = LoggerFactory.getLogger(FrmWareDeptInfo.class);
    /**
     * Each entry is lower-cased and matched as a plain substring of the lower-cased User-Agent in
     * isPhone.
     */
    public static final List<String> MOBILE_CLIENTS = new ArrayList<>();

    static {
        MOBILE_CLIENTS.add("/apicloud/i".toLowerCase());
        MOBILE_CLIENTS.add("/AppleWebKit.*Mobile.*/".toLowerCase());
        MOBILE_CLIENTS.add("Mobile".toLowerCase());
        MOBILE_CLIENTS.add("Android".toLowerCase());
        MOBILE_CLIENTS.add("Adr".toLowerCase());
        MOBILE_CLIENTS.add("iPhone".toLowerCase());
        MOBILE_CLIENTS.add("iPad".toLowerCase());
        MOBILE_CLIENTS.add("MicroMessenger".toLowerCase());
        MOBILE_CLIENTS.add("alipayclient".toLowerCase());
    }

    @Override
    public IPage execute() throws Exception {
        String code = this.getRequest().getParameter("code");
        ServiceSign svr = AdminServices.SvrQRCode.scanCodeNoJudgment.callRemote(new CenterToken(this),
                DataRow.of("code_", code));
        // A failed scan is only logged, and the user is sent to the install page instead of seeing
        // an error.
        if (svr.isFail()) {
            log.error(svr.dataOut().message());
            return new RedirectPage(this, "install");
        }

        // 读取原生参数
        DataRow data = new DataRow().setJson(svr.dataOut().getString("data_"));
        String assetNo = data.getString("AssetNo_");
        if (Utils.isEmpty(assetNo)) {
            assetNo = "install";
        }
        // The flag is appended to the asset number text itself, so in the detail URL it becomes a
        // separate query parameter, e.g. AssetNo_=A01&device=phone.
        if (this.isPhone(this.getRequest())) {
            assetNo = assetNo + "&device=phone";
        }
        // The redirect target is actual_url_ of the scan result; without one, the asset's page (or the install
        // page when the code names no asset).
        String actualUrl = data.getString("actual_url_");
        if (Utils.isEmpty(actualUrl))
            actualUrl = Utils.isEmpty(data.getString("AssetNo_")) ? "install"
                    : "FrmWareDeptInfo.detail?AssetNo_=" + assetNo;
        return new RedirectPage(this, actualUrl);
    }

    public boolean isPhone(HttpServletRequest request) {
        // 检测手机
        String agentHeader = request.getHeader("User-Agent");
        // A missing or empty User-Agent is treated as a phone.
        if (Utils.isEmpty(agentHeader))
            return true;
        String userAgent = agentHeader.toLowerCase();
        // 检测手机 结束
        return MOBILE_CLIENTS.stream().anyMatch(agent -> userAgent.contains(agent));
    }

    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", "部门资产查询");
        header.setPageTitle("资产信息");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("资产详情");
        jspPage.addCssFile("css/sheetCard.css");

        // 获取url传参
        String assetNo = this.getRequest().getParameter("AssetNo_");
        // A detail request without an asset number stops here with a message and never calls the
        // service.
        if (Utils.isEmpty(assetNo)) {
            jspPage.setMessage("资产单号不允许为空！");
            return jspPage;
        }
        DataSet dataOut = new DataSet();

        // 获取部门资产表数据
        ServiceSign svr = FinanceServices.SvrWareDept.getWareDept.callLocal(this,
                DataRow.of("AssetNo_", assetNo));
        // Service failure shows its message on the page rather than throwing.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        dataOut = svr.dataOut();

        UISheetCard section1 = new UISheetCard(jspPage.getDocument().getContent());
        section1.setCaption("资产信息");

        new UIText(section1).setText(String.format("资产编号：%s", assetNo));
        new UIText(section1).setText(String.format("部门：%s", dataOut.getString("DeptName_")));
        new UIText(section1).setText(String.format("单位：%s", dataOut.getString("Unit_")));
        new UIText(section1).setText(String.format("资产类别：%s", dataOut.getString("ClassName_")));
        new UIText(section1).setText(String.format("资产名称：%s", dataOut.getString("WareName_")));
        new UIText(section1).setText(String.format("规格：%s", dataOut.getString("WareSpec_")));
        // The entry date is always shown; the issue date text is appended only when OutDate_ is
        // non-empty.
        new UIText(section1).setText(String.format("入库时间：%s %s",
                dataOut.getFastDate("InDate_"),
                Utils.isEmpty(dataOut.getString("OutDate_")) ? "" : "领用时间：" + dataOut.getFastDate("OutDate_")));
        // Depreciation months are read as integers, showing total and elapsed side by side.
        new UIText(section1).setText(String.format("总折旧月份：%s", dataOut.getInt("TotalDeprecationMonth_")));
        new UIText(section1).setText(String.format("已折旧月份：%s", dataOut.getInt("DeprecationMonth_")));

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}

package site.obvoro.manufacture.op.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.StringField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {

    public IPage modifyWorker() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("修改报工人员");
        header.addLeftMenu("TFrmBOMDayProduce.modify", "返回上一级");
        // The buffer is keyed by user code and this form name, so tbNo and it persist per user
        // across requests until overwritten.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modifyWorker")) {
            // Both the document number and line sequence must come from the buffer; either being
            // empty stops the page with a cache error.
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return page.setMessage("缓存出错，找不到单据编号");
            }
            String it = page.getValue(buff, "it");
            if (Utils.isEmpty(it)) {
                return page.setMessage("缓存出错，找不到单序");
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.downloadBody //
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            UIFormHorizontal horizontal = page.createSearch();
            // The downloaded head supplies the initial field values, including the hidden TBNo_
            // and It_ that the save call needs.
            horizontal.setRecord(dataOut.head());
            new StringField(horizontal, "报工单号", "TBNo_").setHidden(true);
            new StringField(horizontal, "报工单序", "It_").setHidden(true);
            CodeNameField col1 = new CodeNameField(horizontal, "辅助人员", "StaffCodes_");
            col1.setNameField("StaffCodesName_");
            col1.setDialog("showWorkers");
            CodeNameField col2 = new CodeNameField(horizontal, "机台长", "MachineHead_");
            col2.setNameField("MachineHeadName_");
            col2.setDialog("showWorker");
            new ButtonField(horizontal.getButtons(), "保存", "submit", "search");
            // readAll binds the submitted request values into the record and returns the pressed
            // button, or null when the page is first shown without a submit.
            ButtonField submit = horizontal.readAll();
            // On first display no save is attempted; the form just shows the worker fields loaded
            // from the service.
            if (submit == null) {
                return page;
            }
            ServiceSign svr2 = ManufactureServices.TAppODToTB.modifyWorker //
                    .callLocal(this, horizontal.current());
            // A failed save shows the service message; otherwise a fixed success message.
            return page.setMessage(svr2.isFail() ? svr2.message() : "修改成功");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}

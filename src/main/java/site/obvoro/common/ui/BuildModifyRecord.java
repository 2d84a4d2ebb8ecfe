package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

import javax.servlet.http.HttpServletRequest;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 单身修改页面：下载单据（下载服务），显示单序 it 的单身；提交（opera=save）时以提交的可修改栏位更新该单身，
 * 经 beforePost 后整张单据交修改服务保存。单号取自单据修改页面的缓存（formId.modify 的 tbNo）。
 */
public abstract class BuildModifyRecord {

    public abstract void initScript(UIComponent document, UIFormVertical form);

    public abstract void initFields(UIFormVertical form, DataRow record);

    /** 提交修改服务前，调整整张单据 */
    public void beforePost(DataSet dataIn) {
    }

    public void initRight(UIToolbar toolbar) {
    }

    public IPage build(UICustomPage page, CustomForm form, String formId, String serviceDownload, String serviceModify) {
        HttpServletRequest request = form.getRequest();
        String tbNo;
        String it;
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify");
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modifyBody")) {
            tbNo = modifyBuff.getString("tbNo");
            it = page.getValue(buff, "it");
        }
        LocalService svr = new LocalService(form, serviceDownload);
        if (!svr.exec("TBNo_", tbNo)) {
            page.setMessage(svr.message());
            return page;
        }
        DataSet dataOut = svr.dataOut();
        if (!dataOut.locate("It_", it)) {
            page.setMessage(String.format("单据 %s 中找不到序号为 %s 的记录", tbNo, it));
            return page;
        }
        DataRow record = dataOut.current();
        record.setValue("Status_", dataOut.head().getString("Status_"));

        UIFormVertical edit = new UIFormVertical(page.getContent());
        edit.setId("form1");
        edit.setAction(formId + ".modifyBody");
        edit.setRecord(record);
        initFields(edit, record);
        initScript(page, edit);
        initRight(page.getToolBar());

        if ("save".equals(request.getParameter("opera"))) {
            for (AbstractField field : edit.getFields()) {
                String value = request.getParameter(field.getField());
                if (!field.isReadonly() && value != null)
                    record.setValue(field.getField(), value);
            }
            beforePost(dataOut);
            LocalService svr2 = new LocalService(form, serviceModify);
            svr2.dataIn().head().copyValues(dataOut.head());
            svr2.dataIn().appendDataSet(dataOut);
            page.setMessage(svr2.exec() ? "保存成功！" : svr2.message());
        }
        if (dataOut.head().getInt("Status_") == 0)
            page.getFooter().addButton("保存", "javascript:submitForm('form1','save')");
        return page;
    }
}

package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

import javax.servlet.http.HttpServletRequest;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 单身修改页面：下载单据（serviceDownload），显示单身序 it 的一笔以供修改；保存时以提交的栏位更新该笔，
 * 整张单据交由 serviceModify 保存，再回到单据修改页面。单号取自单据修改页面的缓存（tbNo）。
 */
public abstract class BuildModifyRecord {

    public abstract void initScript(UIComponent toolbar, UIFormVertical form);

    public abstract void initFields(UIFormVertical form, DataRow headIn);

    public abstract void beforePost(DataSet dataIn);

    public abstract void initRight(UIToolbar toolbar);

    public IPage build(UICustomPage jspPage, CustomForm form, String formId, String serviceDownload,
            String serviceModify) {
        HttpServletRequest request = form.getRequest();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = buff.getString("tbNo");
            String it = jspPage.getValue(new MemoryBuffer(BufferType.getUserForm, form.getUserCode(),
                    formId + ".modifyBody"), "it");
            LocalService svr = new LocalService(form, serviceDownload);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            if (!dataSet.locate("It_", Integer.parseInt("".equals(it) ? "0" : it))) {
                jspPage.setMessage(String.format("找不到序号为 %s 的记录", it));
                return jspPage;
            }

            UIFormVertical form1 = new UIFormVertical(jspPage.getContent());
            form1.setAction(formId + ".modifyBody");
            DataRow record = dataSet.current();
            record.setValue("Status_", dataSet.head().getInt("Status_"));
            form1.setRecord(record);
            initFields(form1, dataSet.head());
            initScript(jspPage.getToolBar(), form1);
            initRight(jspPage.getToolBar());

            if ("save".equals(request.getParameter("opera"))) {
                if (dataSet.head().getInt("Status_") != 0) {
                    jspPage.setMessage("单据已生效或作废，不允许修改！");
                    return jspPage;
                }
                for (AbstractField field : form1.getFields()) {
                    String value = request.getParameter(field.getField());
                    if (value != null && !field.isReadonly())
                        record.setValue(field.getField(), value);
                }
                record.delete("Status_");
                beforePost(dataSet);
                LocalService svr2 = new LocalService(form, serviceModify);
                svr2.dataIn().head().copyValues(dataSet.head());
                svr2.dataIn().appendDataSet(dataSet);
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                buff.setValue("msg", "修改成功！");
                return new RedirectPage(form, formId + ".modify");
            }
        }
        return jspPage;
    }
}

package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 修改单据的一笔单身：按单号（请求或修改页缓存的 tbNo）与单序 it 下载单据，显示该笔单身的栏位；
 * 提交（opera=save）时把可修改栏位写回该笔单身，经修改服务保存整张单据。各部分由子类的 init* 方法定义。
 */
public abstract class BuildModifyRecord {

    public abstract void initScript(UIComponent document, UIFormVertical form);

    public abstract void initFields(UIFormVertical form, DataRow record);

    public abstract void beforePost(DataSet dataIn);

    public abstract void initRight(UIToolbar toolbar);

    public IPage build(UICustomPage page, CustomForm form, String formId, String serviceDownload, String serviceModify) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String it = form.getRequest().getParameter("it");
            LocalService download = new LocalService(form, serviceDownload);
            if (!download.exec("TBNo_", tbNo)) {
                page.setMessage(download.message());
                return page;
            }
            DataSet dataSet = download.dataOut();
            if (it == null || !dataSet.locate("It_", Integer.parseInt(it))) {
                page.setMessage(String.format("单号 %s 没有单序 %s 的单身！", tbNo, it));
                return page;
            }
            DataRow record = dataSet.current();
            DataRow current = new DataRow();
            current.copyValues(dataSet.head());
            current.copyValues(record);

            UIFormVertical edit = new UIFormVertical(page.getContent());
            edit.setRecord(current);
            edit.setAction(String.format("%s.modifyBody?it=%s", formId, it));
            initScript(page.getContent(), edit);
            initFields(edit, current);

            if ("save".equals(form.getRequest().getParameter("opera"))) {
                for (AbstractField field : edit.getFields()) {
                    String value = form.getRequest().getParameter(field.getField());
                    if (field.getField() != null && value != null && !field.isReadonly()) {
                        record.setValue(field.getField(), value);
                        current.setValue(field.getField(), value);
                    }
                }
                LocalService modify = new LocalService(form, serviceModify);
                modify.dataIn().head().copyValues(dataSet.head());
                modify.dataIn().appendDataSet(dataSet);
                beforePost(modify.dataIn());
                page.setMessage(modify.exec() ? "保存成功！" : modify.message());
            }
            initRight(page.getToolBar());
            return page;
        }
    }
}

/*
 * Renders one body line of a document for editing. Subclass hooks run in a fixed order after the
 * record is bound: initFields, initScript, then initRight. The same build call also handles the
 * save post, reusing the freshly downloaded dataset so the whole document, not just the line, goes
 * to the modify service.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 单身单笔修改页面：以下载服务取单据（单号取自单据修改页面 formId.modify 的缓存，单序取自请求参数 it，并记于
 * 同一缓存，该笔的其他页面如材料替换由此读取），显示该笔单身（其 Status_ 为单头的状态；只读栏位显示为文字）；
 * 草稿时有“保存”按钮，按下（opera=save）时把提交的栏位写回该笔，经 beforePost 后以修改服务保存整张单据，成功后
 * 回到单据修改页面（显示“修改成功！”）；已生效或作废的单据不允许修改
 */
public abstract class BuildModifyRecord {

    /** 页面脚本：component 为页面，form 为单身表单，其 current() 为该笔单身（含单头的 Status_） */
    public abstract void initScript(UIComponent component, UIFormVertical form);

    /**
     * Adds the line's fields to form. It is called after setRecord, so record is already bound,
     * and before initScript.
     */
    public abstract void initFields(UIFormVertical form, DataRow record);

    /** 提交修改服务前，调整整张单据 */
    public void beforePost(DataSet dataIn) {
    }

    /**
     * Called last with the page toolbar. The default adds nothing.
     */
    public void initRight(UIToolbar toolbar) {
    }

    public IPage build(UICustomPage page, CustomForm form, String formId, String serviceDownload, String serviceModify) {
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify");
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modifyBody")) {
            // The document is downloaded again on every request, whether it is a view or a save.
            String tbNo = page.getValue(modifyBuff, "tbNo");
            String it = page.getValue(modifyBuff, "it");
            LocalService svr = new LocalService(form, serviceDownload);
            if (!svr.exec("TBNo_", tbNo)) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            // it is matched against It_, e.g. it=3 selects the line whose It_ is 3. The located
            // line also becomes the current row read next.
            if (!dataOut.locate("It_", it)) {
                page.setMessage(String.format("单据 %s 中找不到序号为 %s 的记录", tbNo, it));
                return page;
            }
            DataRow record = dataOut.current();
            // Checked before Status_ is set on the record, so the flag tells whether Status_ was a
            // real line field and whether save must strip it again.
            boolean bodyStatus = dataOut.fields().exists("Status_");
            record.setValue("Status_", dataOut.head().getString("Status_"));

            UIFormVertical edit = new UIFormVertical(page.getContent());
            edit.setId("form1");
            edit.setRequestBuffer(form.getRequest(), buff);
            edit.setAction(formId + ".modifyBody");
            edit.setRecord(record);
            initFields(edit, record);
            initScript(page, edit);
            initRight(page.getToolBar());
            // Only head Status_ 0 counts as draft. The same flag drives both the save button and
            // whether a posted save is accepted.
            boolean draft = dataOut.head().getInt("Status_") == 0;
            if (draft)
                new ButtonField(edit.getButtons(), "保存", "opera", "save");

            // The save branch runs after the form is fully built, so a rejected or failed save
            // still returns the rendered page with its message.
            if ("save".equals(form.getRequest().getParameter("opera"))) {
                if (!draft) {
                    page.setMessage("单据已生效或作废，不允许修改！");
                    return page;
                }
                // readAll writes the submitted values into record, which is the located row of
                // dataOut, so the edit travels in the dataset posted below.
                edit.readAll();
                if (!bodyStatus) {
                    // Status_ was shown on the line only; the document's lines have no such field
                    for (DataRow row : dataOut)
                        row.delete("Status_");
                    dataOut.fields().delete("Status_");
                }
                // The hook sees every row and the head, and may change any of them before posting.
                beforePost(dataOut);
                LocalService svr2 = new LocalService(form, serviceModify);
                // The modify service receives the full document: the head values plus every body
                // row, unchanged ones included.
                svr2.dataIn().head().copyValues(dataOut.head());
                svr2.dataIn().appendDataSet(dataOut);
                if (!svr2.exec()) {
                    page.setMessage(svr2.message());
                    return page;
                }
                // The message stays in the modify buffer so the modify page can show it after the
                // redirect.
                modifyBuff.setValue("msg", "修改成功！");
                return new RedirectPage(form, formId + ".modify");
            }
            return page;
        }
    }
}

package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 单身单笔修改页面：以下载服务取单据（单号取自 owner.modify 的缓存，单序取自请求参数 it），显示该笔单身；
 * 按下“保存”时把栏位写回该笔，以修改服务保存整张单据
 */
public abstract class BuildModifyRecord {

    public abstract void initScript(UIComponent component, UIFormVertical search);

    public abstract void initFields(UIFormVertical form, DataRow row);

    public abstract void beforePost(DataSet dataIn);

    public abstract void initRight(UIToolbar bar);

    public IPage build(UICustomPage page, CustomForm form, String owner, String downloadService, String modifyService) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), owner + ".modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String it = page.getValue(buff, "it");
            LocalService svr = new LocalService(form, downloadService);
            if (!svr.exec("TBNo_", tbNo)) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataIn = svr.dataOut();
            if (!dataIn.locate("It_", Integer.parseInt(it.isEmpty() ? "0" : it))) {
                page.setMessage(String.format("找不到单序 %s 的记录", it));
                return page;
            }
            UIFormVertical search = new UIFormVertical(page.getContent());
            search.setRequestBuffer(form.getRequest(), buff);
            search.setAction(owner + ".modifyBody");
            search.setRecord(dataIn.current());
            DataRow head = new DataRow();
            head.copyValues(dataIn.head());
            initScript(page, new UIFormVertical(null) {
                {
                    setRecord(head);
                }
            });
            initFields(search, dataIn.current());
            new ButtonField(search.getButtons(), "保存", "opera", "save");
            initRight(page.getToolBar());
            if (search.readAll() != null) {
                beforePost(dataIn);
                LocalService save = new LocalService(form, modifyService);
                save.dataIn().head().copyValues(dataIn.head());
                save.dataIn().appendDataSet(dataIn);
                page.setMessage(save.exec() ? "保存成功！" : save.message());
            }
            return page;
        }
    }
}

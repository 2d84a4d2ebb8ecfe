package site.obvoro.common.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import site.obvoro.common.core.BufferType;

/**
 * 选择页面：列出资料，点选后以 参数名=代码 转到调用者在缓存中设定的 selectTarget；proirPage 为返回页面
 */
public abstract class CustomSelectForm extends CustomForm {

    /** 可选择的资料，栏位 Code_ 与 Name_ */
    protected abstract DataSet records();

    /** 转到 selectTarget 时所带的参数名 */
    protected abstract String paramName();

    /** 转到 selectTarget 时另带的参数，取资料中的同名栏位 */
    protected String[] otherParams() {
        return new String[0];
    }

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getClass().getSimpleName())) {
            String target = buff.getString("selectTarget");
            page.getHeader().addLeftMenu(buff.getString("proirPage"), "返回");
            page.getHeader().setPageTitle(buff.getString("selectTitle"));
            DataSet dataSet = records();
            if (dataSet.eof())
                page.setMessage("没有可选择的资料");
            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            new StringField(grid, "代码", "Code_", 4).createUrl((row, url) -> {
                url.setSite(target).putParam(paramName(), row.getString("Code_"));
                for (String param : otherParams())
                    url.putParam(param, row.getString(param));
            });
            new StringField(grid, "名称", "Name_", 8);
        }
        return page;
    }
}

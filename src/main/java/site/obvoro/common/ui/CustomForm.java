package site.obvoro.common.ui;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;

import site.obvoro.common.core.WorkingException;

/**
 * 业务表单的基类
 */
public abstract class CustomForm extends AbstractForm {

    /**
     * 单据修改页面，未提供修改页面的表单回到其列表页面（子类可返回 IPage 或其它页面对象）
     */
    public Object modify() throws WorkingException, DataValidateException {
        return new RedirectPage(this, getClass().getSimpleName());
    }

    /**
     * 导出 Excel：按请求的服务与导出条件重新查询，写成以表单为名的文件
     */
    public IPage export() throws WorkingException {
        String name = getClass().getSimpleName();
        return new site.obvoro.common.core.excel.ExportExcelQueue(this).export(name, name);
    }
}

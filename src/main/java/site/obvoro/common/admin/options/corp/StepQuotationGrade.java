/*
 * Switch read from the corp options row; true only when the value is exactly "on".
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：工序报价单启用分级报价（最小、最大批量），默认关闭
 */
public class StepQuotationGrade {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, StepQuotationGrade.class, "off"));
    }
}

package site.obvoro.common.stock.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 仓别管控方式（帐套参数 TWHControl）：whcNone 不分仓别（一律记“仓库”），whcHead 按单头仓别（默认），whcBody 按单身仓别
 */
public enum TWHControl {
    whcNone, whcHead, whcBody;

    /** 帐套参数 TWHControl：仓别管理方式，以名称（whcNone、whcHead、whcBody）或序号（0、1、2）记，默认单头仓别 */
    public static TWHControl getWHControl(IHandle handle) {
        String value = OptionReader.corp(handle, TWHControl.class, whcHead.name());
        return value.matches("\\d+") ? values()[Integer.parseInt(value)] : TWHControl.valueOf(value);
    }

    /** 单头仓别：不分仓别时为“仓库”，否则取单头的 WHCode_ */
    public String getHeadWH(DataRow head) {
        return this == whcNone ? "仓库" : head.getString("WHCode_");
    }

    /** 单身仓别：单身仓别管理时取当前单身的 CWCode_（为空时取单头仓别），否则取单头仓别 */
    public String getBodyWH(DataSet body, String headWH) {
        if (this == whcBody && !"".equals(body.getString("CWCode_")))
            return body.getString("CWCode_");
        return headWH;
    }
}

/*
 * Decides per company which warehouse a document's lines are posted to. getWHControl picks the
 * mode from company options, then getHeadWH and getBodyWH resolve the head warehouse and, from it,
 * each line's warehouse.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWHManage;

/**
 * 仓别管控方式：whcNone 不分仓别（一律记“仓库”），whcHead 按单头仓别，whcBody 按单身仓别。
 * 帐套参数 TWHControl 设定时（名称 whcNone、whcHead、whcBody 或序号 0、1、2）以其为准；否则单身指定仓别
 * （EnableTranDetailCW）为 whcBody，启用仓库管理（EnableWHManage）为 whcHead，都未启用为 whcNone
 */
public enum TWHControl {
    whcNone, whcHead, whcBody;

    public static TWHControl getWHControl(IHandle handle) {
        String value = OptionReader.corp(handle, TWHControl.class, "");
        // A digit string is read as an ordinal, so "2" gives whcBody, while other text must match
        // a constant name exactly; an unknown name or an out-of-range number throws.
        if (!"".equals(value))
            return value.matches("\\d+") ? values()[Integer.parseInt(value)] : TWHControl.valueOf(value);
        if (EnableTranDetailCW.isOn(handle))
            return whcBody;
        if (EnableWHManage.isOn(handle))
            return whcHead;
        return whcNone;
    }

    /** 单头仓别：不分仓别时为“仓库”，否则取单头的 WHCode_ */
    public String getHeadWH(DataRow head) {
        return this == whcNone ? "仓库" : head.getString("WHCode_");
    }

    /** 单身仓别：单身仓别管理时取当前单身的 CWCode_（为空时取单头仓别），否则取单头仓别 */
    public String getBodyWH(DataSet body, String headWH) {
        // Reads the DataSet's current row, so the caller must move to the line first.
        if (this == whcBody && !"".equals(body.getString("CWCode_")))
            return body.getString("CWCode_");
        return headWH;
    }
}

package site.obvoro.common.stock.entity;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWHManage;

/**
 * 仓别管控方式：whcNone 不分仓别（一律记“仓库”），whcHead 按单头仓别，whcBody 按单身仓别。
 * 帐套参数 TWHControl 设定时以其为准；否则单身指定仓别（EnableTranDetailCW）为 whcBody，
 * 启用仓库管理（EnableWHManage）为 whcHead，都未启用为 whcNone
 */
public enum TWHControl {
    whcNone, whcHead, whcBody;

    public static TWHControl getWHControl(IHandle handle) {
        String value = OptionReader.corp(handle, TWHControl.class, "");
        if (!"".equals(value))
            return TWHControl.valueOf(value);
        if (EnableTranDetailCW.isOn(handle))
            return whcBody;
        if (EnableWHManage.isOn(handle))
            return whcHead;
        return whcNone;
    }
}

package site.obvoro.common.stock.entity;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWHManage;

/**
 * 仓别控制方式：不控制（统一为“仓库”）、单头指定、单身指定
 */
public enum TWHControl {
    whcNone, whcHead, whcBody;

    public static TWHControl getWHControl(IHandle handle) {
        if (EnableTranDetailCW.isOn(handle))
            return whcBody;
        if (EnableWHManage.isOn(handle))
            return whcHead;
        return whcNone;
    }
}

package site.obvoro.common.stock.entity;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 单据仓别管控方式：不管控、由单头指定、由单身指定；帐套参数，默认由单头指定
 */
public enum TWHControl {
    whcNone, whcHead, whcBody;

    public static TWHControl getWHControl(IHandle handle) {
        return TWHControl.valueOf(OptionReader.corp(handle, TWHControl.class, whcHead.name()));
    }
}

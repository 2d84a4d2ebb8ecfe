package site.obvoro.common.stock.entity;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 仓别管控方式（帐套参数 TWHControl）：whcNone 不分仓别（一律记“仓库”），whcHead 按单头仓别（默认），whcBody 按单身仓别
 */
public enum TWHControl {
    whcNone, whcHead, whcBody;

    public static TWHControl getWHControl(IHandle handle) {
        return TWHControl.valueOf(OptionReader.corp(handle, TWHControl.class, whcHead.name()));
    }
}

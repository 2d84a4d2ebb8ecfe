package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;

import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/**
 * 读取商品资料（同一商品只读取一次）
 */
public class GetPartInfo {
    private final BatchCache<PartinfoEntity> parts;

    public GetPartInfo(IHandle handle) {
        this.parts = EntityQuery.findBatch(handle, PartinfoEntity.class);
    }

    public PartinfoEntity lookup(String partCode) throws PartNotFindException {
        return parts.get(partCode).orElseThrow(() -> new PartNotFindException(partCode));
    }
}

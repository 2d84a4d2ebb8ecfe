package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;

import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/**
 * 批量取商品资料：prepare 登记料号，lookup 取出（找不到时报错）
 */
public class GetPartInfo {
    private final BatchCache<PartinfoEntity> cache;

    public GetPartInfo(IHandle handle) {
        this.cache = EntityQuery.findBatch(handle, PartinfoEntity.class);
    }

    public void prepare(String partCode) {
        cache.get(partCode);
    }

    public PartinfoEntity lookup(String partCode) throws PartNotFindException {
        return cache.get(partCode).orElseThrow(() -> new PartNotFindException(partCode));
    }
}

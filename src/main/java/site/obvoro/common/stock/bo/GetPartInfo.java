/*
 * Wraps a BatchCache of PartinfoEntity. prepare registers a part code through the cache and
 * returns this so calls can be chained. lookup reads the same cache and turns an empty result into
 * PartNotFindException.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;

import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/**
 * 商品资料查找：prepare 登记商品，lookup 取商品资料，商品不存在时抛出 PartNotFindException
 */
public class GetPartInfo {
    private final BatchCache<PartinfoEntity> cache;

    public GetPartInfo(IHandle handle) {
        this.cache = EntityQuery.findBatch(handle, PartinfoEntity.class);
    }

    public GetPartInfo prepare(String partCode) {
        cache.get(partCode);
        return this;
    }

    public PartinfoEntity lookup(String partCode) throws PartNotFindException {
        return cache.get(partCode).orElseThrow(() -> new PartNotFindException(partCode));
    }
}

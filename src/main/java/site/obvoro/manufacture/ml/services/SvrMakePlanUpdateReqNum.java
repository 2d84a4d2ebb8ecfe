/*
 * Sets the required purchase quantity of one Makelistb row, found by order number, line and part
 * code, but only while its status is 待转采购. The new ReqNum_ is the input NeedNum_ plus the row's
 * existing OrdNum_ when that is present. The value is written, and logged to the one-year history,
 * only when it changes. If no row matches, the call returns OK without doing anything.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 调整明细的需要数量
 */
@Component
@Description("修改单个订单用料的请购数量")
public class SvrMakePlanUpdateReqNum extends CustomEntityService<SvrMakePlanUpdateReqNum.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {
    /**
     * Each input field is declared nullable = false, marking all four as required input.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "订单单号", nullable = false)
        String OrdNo_;
        @Column(name = "订单单序", nullable = false)
        Integer OrdIt_;
        @Column(name = "商品编号", nullable = false)
        String PartCode_;
        @Column(name = "请购数量", nullable = false)
        Double NeedNum_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        EntityOne<Makelistb> one = EntityOne.open(handle, Makelistb.class, where -> where
                .eq("OrdNo_", headIn.OrdNo_)
                .eq("PartCode_", headIn.PartCode_)
                .eq("OrdIt_", headIn.OrdIt_));
        // A missing row is not an error; the method falls through to the OK result.
        if (one.isPresent()) {
            Makelistb makelistb = one.get();
            // 状态判断，只有待转采购，才允许此操作
            if (makelistb.getPurStatus_() != Makelistb.PurStatusEnum.待转采购) {
                throw new DataQueryException("只允许修改待转采购的项目： %s-%s", headIn.OrdNo_, headIn.OrdIt_);
            }
            // Example: NeedNum_ 30 with OrdNum_ 20 gives 50; with OrdNum_ null it gives 30.
            double reqNum = makelistb.getOrdNum_() != null ? headIn.NeedNum_ + makelistb.getOrdNum_() : headIn.NeedNum_;
            // An unchanged value skips both the update and the history entry, so submitting the
            // same number again leaves no log line.
            if (makelistb.getReqNum_() != reqNum) {
                one.update(item -> item.setReqNum_(reqNum));
                // 记录日志
                HistoryLevel.Year1.append(handle, String.format("%s 将订单 %s 中的商品 %s 请购数量由 %s 修改为 %s", handle.getUserCode(),
                        headIn.OrdNo_, headIn.PartCode_, makelistb.getReqNum_(), reqNum));
            }
        }
        return new DataSet().setOk();
    }
}

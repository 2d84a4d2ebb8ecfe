/*
 * Finds a customer's price for a part through chained lookups on Price. Each orGet step runs only
 * while no value has been found, so the first source with a result wins, and get returns 0 when
 * none has one. A typical chain is
 * of(part).orGetCCPrice(num).orGetLastPrice().orGetBasePrice().get().
 */
package site.obvoro.common.pdm.price;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 客户商品售价：客户合约价（指定数量起）、客户最后一次订单单价（OrdB），再取商品目录牌价（PartInfo.ListUP_）
 */
public class GetCusProductPrice {
    private final IHandle handle;
    private final String cusCode;

    public GetCusProductPrice(IHandle handle, String cusCode) {
        this.handle = handle;
        this.cusCode = cusCode;
    }

    /**
     * Does nothing; every lookup happens inside Price.
     */
    public void prepare(String partCode) {
    }

    public Price of(String partCode) {
        return new Price(partCode);
    }

    public class Price {
        private final String partCode;
        /**
         * Null until a lookup finds a row.
         */
        private Double value;

        private Price(String partCode) {
            this.partCode = partCode;
        }

        /** 客户合约价：此程序不设合约价表，故不取值 */
        public Price orGetCCPrice(double num) {
            return this;
        }

        public Price orGetLastPrice() {
            if (value == null) {
                // Latest OrdB unit price this customer paid for the part, ordered by header date
                // and then by newest UID_; zero prices are skipped.
                DataSet ds = ParamQuery.open(handle, "select b.OriUP_ from OrdB b inner join OrdH h on h.CorpNo_=b.CorpNo_ "
                        + "and h.TBNo_=b.TBNo_ where h.CorpNo_=? and h.CusCode_=? and b.PartCode_=? and b.OriUP_>0 "
                        + "order by h.TBDate_ desc,b.UID_ desc limit 1", handle.getCorpNo(), cusCode, partCode);
                if (!ds.eof())
                    value = ds.getDouble("OriUP_");
            }
            return this;
        }

        public Price orGetBasePrice() {
            if (value == null) {
                DataSet ds = ParamQuery.open(handle, "select ListUP_ from PartInfo where CorpNo_=? and Code_=?",
                        handle.getCorpNo(), partCode);
                // A PartInfo row whose ListUP_ is 0 still sets the value, which stops any later
                // step.
                if (!ds.eof())
                    value = ds.getDouble("ListUP_");
            }
            return this;
        }

        public double get() {
            // For example, with no last price and no PartInfo row, this gives 0.
            return value == null ? 0 : value;
        }
    }
}

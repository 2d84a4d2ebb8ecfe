package site.obvoro.common.scm;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 厂商商品进价：厂商最后一次采购单价（PurB），再取商品目录进价（PartInfo.InUP_）
 */
public class GetSupProductPrice {
    private final IHandle handle;
    private final String supCode;

    public GetSupProductPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    public void prepare(String partCode) {
    }

    public Price of(String partCode) {
        return new Price(partCode);
    }

    public class Price {
        private final String partCode;
        private Double value;

        private Price(String partCode) {
            this.partCode = partCode;
        }

        /** 厂商最后采购单价（指定币别、包装单位时按其取） */
        public Price orGetCDPrice(double num) {
            return orGetCDPrice(null, num, null);
        }

        public Price orGetCDPrice(String currency, double num) {
            return orGetCDPrice(currency, num, null);
        }

        public Price orGetCDPrice(double num, String unit) {
            return orGetCDPrice(null, num, unit);
        }

        public Price orGetCDPrice(String currency, double num, String unit) {
            if (value == null) {
                DataSet ds = ParamQuery.open(handle, "select b.OriUP_,b.BoxOriUP_ from PurB b inner join PurH h on h.CorpNo_=b.CorpNo_ "
                        + "and h.TBNo_=b.TBNo_ where h.CorpNo_=? and h.SupCode_=? and b.PartCode_=? and h.Status_=1 "
                        + "and (? is null or h.Currency_=?) order by h.TBDate_ desc,b.UID_ desc limit 1",
                        handle.getCorpNo(), supCode, partCode, currency, currency);
                if (!ds.eof())
                    value = unit == null ? ds.getDouble("OriUP_") : ds.getDouble("BoxOriUP_");
            }
            return this;
        }

        public Price orGetBasePrice() {
            if (value == null) {
                DataSet ds = ParamQuery.open(handle, "select InUP_ from PartInfo where CorpNo_=? and Code_=?",
                        handle.getCorpNo(), partCode);
                if (!ds.eof())
                    value = ds.getDouble("InUP_");
            }
            return this;
        }

        public double orElse(double other) {
            return value == null ? other : value;
        }

        public double get() {
            return orElse(0);
        }
    }
}

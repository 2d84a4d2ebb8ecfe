/*
 * Resolves a supplier's purchase price for a part in steps. of() returns a Price that holds the
 * part's cached quote rows. Each orGet step runs only while no price has been found, and the first
 * price found is kept, so the order of calls sets the precedence. orElse and get end the chain
 * with a fallback value.
 */
package site.obvoro.common.scm;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.core.ParamQuery;

/**
 * 厂商商品进价：厂商商品报价（SupProduct，依币别、起订数量取价），再取厂商最后一次采购单价（PurB），
 * 再取商品目录进价（PartInfo.InUP_）
 */
public class GetSupProductPrice {
    private final IHandle handle;
    private final String supCode;
    /**
     * Quote rows per part code, sorted by MinNum_ descending and loaded once per instance; they
     * are kept for the instance's whole life.
     */
    private final Map<String, DataSet> items = new HashMap<>();

    public GetSupProductPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    /**
     * Loads a part's quotes ahead of use; a part already loaded is not queried again.
     */
    public void prepare(String partCode) {
        items.computeIfAbsent(partCode, code -> ParamQuery.open(handle,
                "select Currency_,MinNum_,InUP_ from SupProduct where CorpNo_=? and SupCode_=? and PartCode_=? order by MinNum_ desc",
                handle.getCorpNo(), supCode, code));
    }

    public Price of(String partCode) {
        prepare(partCode);
        return new Price(items.get(partCode), partCode);
    }

    /**
     * A non-static class, so its queries use the outer instance's handle and supplier code; of()
     * makes a new Price each call, so a price found for one call is not shared with another.
     */
    public class Price {
        private final DataSet ds;
        private final String partCode;
        /**
         * null means no price has been found yet; a price of 0.0 from any source counts as found,
         * so later steps are skipped.
         */
        private Double value;

        private Price(DataSet ds, String partCode) {
            this.ds = ds;
            this.partCode = partCode;
        }

        /** 厂商报价或最后采购单价（指定币别、包装单位时按其取） */
        public Price orGetCDPrice(double num) {
            return orGetCDPrice(null, num, null);
        }

        public Price orGetCDPrice(String currency, double num) {
            return orGetCDPrice(currency, num, null);
        }

        public Price orGetCDPrice(double num, String unit) {
            return orGetCDPrice(null, num, unit);
        }

        /**
         * Quote rows come in MinNum_ descending order, so the first row with num >= MinNum_ is the
         * highest tier reached: tiers 0→10, 100→9 and 500→8 with num 250 give 9. A null currency
         * accepts any currency in both the quote scan and the purchase query. When unit is given,
         * the quote scan is skipped and the newest purchase's BoxOriUP_ is used instead of OriUP_.
         */
        public Price orGetCDPrice(String currency, double num, String unit) {
            // 厂商报价只有基本单位的单价
            if (value == null && unit == null)
                for (var row : ds.records())
                    if ((currency == null || currency.equals(row.getString("Currency_"))) && num >= row.getDouble("MinNum_")) {
                        value = row.getDouble("InUP_");
                        break;
                    }
            // The fallback takes the newest effective purchase by date, then by UID_; currency is
            // bound twice to serve the "? is null or" test.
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

        /** 厂商没有单价时取商品目录进价（PartInfo.InUP_） */
        public Price orGetBasePrice() {
            // A price found by an earlier step is kept, so PartInfo is read only while value is
            // still null.
            if (value == null) {
                DataSet ds = ParamQuery.open(handle, "select InUP_ from PartInfo where CorpNo_=? and Code_=?",
                        handle.getCorpNo(), partCode);
                if (!ds.eof())
                    value = ds.getDouble("InUP_");
            }
            return this;
        }

        /**
         * Returns other only when every step called so far found nothing.
         */
        public double orElse(double other) {
            return value == null ? other : value;
        }

        public double get() {
            return orElse(0);
        }
    }
}

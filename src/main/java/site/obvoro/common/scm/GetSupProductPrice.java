package site.obvoro.common.scm;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import site.obvoro.common.core.ParamQuery;

/**
 * 厂商商品单价（SupProduct）：按厂商与商品取最近的报价，依币别、数量取价，否则取基本单价
 */
public class GetSupProductPrice {
    private final IHandle handle;
    private final String supCode;
    private final Map<String, DataSet> items = new HashMap<>();

    public GetSupProductPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    public void prepare(String partCode) {
        items.computeIfAbsent(partCode, code -> ParamQuery.open(handle,
                "select Currency_,MinNum_,InUP_ from SupProduct where CorpNo_=? and SupCode_=? and PartCode_=? order by MinNum_ desc",
                handle.getCorpNo(), supCode, code));
    }

    public Price of(String partCode) {
        prepare(partCode);
        return new Price(items.get(partCode), partCode);
    }

    public class Price {
        private final DataSet ds;
        private final String partCode;
        private Double value;

        Price(DataSet ds, String partCode) {
            this.ds = ds;
            this.partCode = partCode;
        }

        private Price find(String currency, double num) {
            if (value == null)
                for (var row : ds.records())
                    if ((currency == null || currency.equals(row.getString("Currency_"))) && num >= row.getDouble("MinNum_")) {
                        value = row.getDouble("InUP_");
                        break;
                    }
            return this;
        }

        public Price orGetCDPrice(String currency, double num) {
            return find(currency, num);
        }

        public Price orGetCDPrice(double num) {
            return find(null, num);
        }

        /** The part's base purchase price (PartInfo.InUP_) when the supplier has none. */
        public Optional<Double> orGetBasePrice() {
            if (value == null) {
                var ds = ParamQuery.open(handle, "select InUP_ from PartInfo where CorpNo_=? and Code_=?", handle.getCorpNo(), partCode);
                if (!ds.eof())
                    value = ds.getDouble("InUP_");
            }
            return Optional.ofNullable(value);
        }

        public double get() {
            return value == null ? 0 : value;
        }
    }
}

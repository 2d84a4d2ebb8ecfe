package site.obvoro.common.finance;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 币别与汇率：主币（帐套参数 DefaultCurrency，默认人民币 CNY）、金额按币别取位（两位小数）
 */
@Component
public class CurrencyRate {

    public String DefaultCurrency() {
        return "CNY";
    }

    public String getDefaultCurrency(IHandle handle) {
        return OptionReader.corp(handle, CurrencyRate.class, DefaultCurrency());
    }

    public double formatAmount(IHandle handle, String currency, double amount) {
        return Utils.roundTo(amount, -2);
    }
}

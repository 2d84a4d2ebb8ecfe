package site.obvoro.common.finance;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 币别：本币（帐套参数 DefaultCurrency，默认 CNY）与金额的小数位（2 位）
 */
@Component
public class CurrencyRate {

    public String getDefaultCurrency(IHandle handle) {
        return OptionReader.corp(handle, "DefaultCurrency", "CNY");
    }

    public double formatAmount(IHandle handle, String currency, double amount) {
        return Utils.roundTo(amount, -2);
    }
}

package site.obvoro.common.finance;

import org.springframework.stereotype.Component;

/**
 * 币别汇率
 */
@Component
public class CurrencyRate {

    /** 本币 */
    public String DefaultCurrency() {
        return "CNY";
    }

    /** 帐套的本币（帐套参数 CurrencyRate），默认人民币 */
    public String getDefaultCurrency(cn.cerc.db.core.IHandle handle) {
        return site.obvoro.common.admin.options.OptionReader.corp(handle, CurrencyRate.class, DefaultCurrency());
    }
}

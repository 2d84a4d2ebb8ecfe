package site.obvoro.common.finance;

import org.springframework.stereotype.Component;

/**
 * 币别汇率
 */
@Component
public class CurrencyRate {
}

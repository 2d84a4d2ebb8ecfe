/*
 * Holds the service signatures for the customer services, each named Class.method to match
 * TAppCusInfo.CusMKDefault and TAppTaskSaleForecast.updateAvailableNum.
 */
package site.obvoro.common.crm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 客户关系模组的服务签名
 */
public class CrmServices {

    public static class TAppCusInfo {
        public static final ServiceSign CusMKDefault = new ServiceSign("TAppCusInfo.CusMKDefault");
    }

    public static class TAppTaskSaleForecast {
        public static final ServiceSign updateAvailableNum = new ServiceSign("TAppTaskSaleForecast.updateAvailableNum");
    }
}

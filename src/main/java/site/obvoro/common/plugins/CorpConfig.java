package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套的个别设定（帐套参数，默认关闭）
 */
public class CorpConfig {

    /** 员工计件审核后以计件日期为审核日期，统计按审核日期 */
    public static boolean workPieceFnlDate(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, WorkPieceFnlDate.class, "off"));
    }

    /** 员工计件选择订单时可隐藏已投大于生产数量的订单 */
    public static boolean workPieceShowNotFinishMK(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, WorkPieceShowNotFinishMK.class, "off"));
    }

    /** 员工计件数量不得超过订单生产数量 */
    public static boolean verifyWPNumMoreMakeNum(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, VerifyWPNumMoreMakeNum.class, "off"));
    }

    private static class WorkPieceFnlDate {
    }

    private static class WorkPieceShowNotFinishMK {
    }

    private static class VerifyWPNumMoreMakeNum {
    }
}

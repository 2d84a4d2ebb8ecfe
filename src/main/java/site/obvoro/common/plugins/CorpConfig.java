/*
 * Reads per-account on/off switches through OptionReader, and each switch counts as on only when
 * the stored value is exactly on; anything else, including a missing value, reads as off. Most
 * switches are keyed by a member-less marker class, and the rest by a literal CorpConfig.xxx
 * string. pdfRemarkShowRed differs from the rest: it takes an account number instead of a handle,
 * opens its own session to read the option, and caches the result per account for one minute in a
 * shared static map.
 */
package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.AppSession;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套的功能设置，存于 options 表，未设置时关闭：仓别权限检查、撤销领料单时校验报工单、报工单转完工入库时生成送货单、
 * 订单自动结案、加工报价单重复提示、生产日报的附加栏位与复制单序、员工计件的设置、PDF 报表备注以红色显示
 */
public class CorpConfig {

    /** 报工单生成完工入库单时，按订单客户自动生成送货单 */
    public static boolean opToADAutoCreateBC(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, OpToADAutoCreateBC.class, "off"));
    }

    /** 启用仓库管理员权限控制（仓别权限：只能进出已登记的仓别），帐套参数 EnableWHAccess 或 CorpConfig，默认关闭 */
    public static boolean enableWHAccess(IHandle handle) {
        // Either of two keys turns the check on: the EnableWHAccess option, or the option keyed by
        // CorpConfig itself. The result is false only when both are off.
        return "on".equals(OptionReader.corp(handle, EnableWHAccess.class, "off"))
                || "on".equals(OptionReader.corp(handle, CorpConfig.class, "off"));
    }

    /** 撤销领料单时校验报工单（帐套参数 CancelBAValidateOP），默认关闭 */
    public static boolean cancelBAValidateOP(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, CancelBAValidateOP.class, "off"));
    }

    /** 入库数量达到生产数量时，订单自动结案 */
    public static boolean mkAutoFinish(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, MKAutoFinish.class, "off"));
    }

    /** 加工报价单同商品重复时提示（代码 CorpConfig.checkProcUPRepeat） */
    public static boolean checkProcUPRepeat(IHandle handle) {
        // This switch is keyed by a literal string rather than a class, so the stored option name
        // must match this text exactly. The same holds for each string-keyed switch below.
        return "on".equals(OptionReader.corp(handle, "CorpConfig.checkProcUPRepeat", "off"));
    }

    /** 生产日报（报工单）显示公斤数、小目、机台、技术员、作业员、线材、副数量等栏位（代码 CorpConfig.enableOPFields） */
    public static boolean enableOPFields(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "CorpConfig.enableOPFields", "off"));
    }

    /** 单据、列表显示商品图片（代码 CorpConfig.showPartImage），默认关闭 */
    public static boolean showPartImage(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "CorpConfig.showPartImage", "off"));
    }

    /** 生产进度表显示打印次数（代码 CorpConfig.proProcessShowPrintTimes） */
    public static boolean proProcessShowPrintTimes(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "CorpConfig.proProcessShowPrintTimes", "off"));
    }

    /** 最终制程报工生效时检查已领料（代码 CorpConfig.effectOPValidateBA） */
    public static boolean effectOPValidateBA(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "CorpConfig.effectOPValidateBA", "off"));
    }

    /** 生产日报单身显示复制单序操作（代码 CorpConfig.showOPCopyOpera） */
    public static boolean showOPCopyOpera(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "CorpConfig.showOPCopyOpera", "off"));
    }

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

    /** PDF 报表的备注以红色显示（帐套 corpNo 的代码 CorpConfig.pdfRemarkShowRed） */
    public static boolean pdfRemarkShowRed(String corpNo) {
        // 报表每格都会问一次，读取结果保留一分钟
        long[] cached = remarkRed.get(corpNo == null ? "" : corpNo);
        // An entry younger than 60000 ms is used as it is. For example, after a read at time 0, a
        // call at 59999 ms reuses the entry and a call at 60000 ms reads again. cached[0] holds 1
        // or 0 for the flag, and cached[1] holds the read time.
        if (cached != null && System.currentTimeMillis() - cached[1] < 60000)
            return cached[0] == 1;
        // A fresh read replaces the whole entry, which resets its age. A null corpNo is stored
        // under the same key that the lookup above uses.
        boolean result = readRemarkRed(corpNo);
        remarkRed.put(corpNo == null ? "" : corpNo, new long[]{result ? 1 : 0, System.currentTimeMillis()});
        return result;
    }

    /**
     * Shared by all threads and accounts. ConcurrentHashMap lets the get and put above run
     * concurrently, and entries are only ever replaced, never removed.
     */
    private static final java.util.Map<String, long[]> remarkRed = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean readRemarkRed(String corpNo) {
        // This path has no caller handle, so it opens a session for the account with empty user
        // fields. try-with-resources closes the session after the single option read.
        try (AppSession session = new AppSession(corpNo, "", "")) {
            return "on".equals(OptionReader.corp(new cn.cerc.db.core.Handle(session), "CorpConfig.pdfRemarkShowRed", "off"));
        }
    }

    /** 参数名 */
    public static class EnableWHAccess {
    }

    /** 参数名 */
    public static class CancelBAValidateOP {
    }

    /**
     * OptionReader is handed these member-less classes themselves as keys; they are never
     * instantiated.
     */
    private static class OpToADAutoCreateBC {
    }

    private static class MKAutoFinish {
    }

    private static class WorkPieceFnlDate {
    }

    private static class WorkPieceShowNotFinishMK {
    }

    private static class VerifyWPNumMoreMakeNum {
    }

    /** 委外领料不管控库存（帐套参数 SkipDeputeInventoryControl），默认关闭 */
    public static boolean skipDeputeInventoryControl(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, SkipDeputeInventoryControl.class, "off"));
    }

    private static class SkipDeputeInventoryControl {
    }
}

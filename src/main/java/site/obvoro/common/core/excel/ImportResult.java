/*
 * Holds one imported row's outcome, built only through fail or succeed and never changed
 * afterwards. A failure carries uid 0 with its message, and a success carries the given uid and
 * message.
 */
package site.obvoro.common.core.excel;

/**
 * 一笔 Excel 资料的导入结果
 */
public class ImportResult {
    private final boolean result;
    private final int uid;
    private final String message;

    private ImportResult(boolean result, int uid, String message) {
        this.result = result;
        this.uid = uid;
        this.message = message;
    }

    public static ImportResult fail(String message) {
        return new ImportResult(false, 0, message);
    }

    public static ImportResult succeed(int uid, String message) {
        return new ImportResult(true, uid, message);
    }

    public boolean isResult() {
        return result;
    }

    public int getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }
}

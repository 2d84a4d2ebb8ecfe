/*
 * Each method returns the name of a script-side selection dialog, and every returned string is
 * exactly the method's own name, so the method name and the script function name must stay in
 * step.
 */
package site.obvoro.common.core;

/**
 * 查询栏位的选择对话框（由产品脚本打开，此处为其名称）
 */
public class DialogConfig {

    public static String showUserDialog() {
        return "showUserDialog";
    }

    public static String showDateDialog() {
        return "showDateDialog";
    }

    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }

    public static String showProductDialog() {
        return "showProductDialog";
    }

    /**
     * The returned text repeats Dialog twice, and the script function must carry this exact
     * spelling.
     */
    public static String showBOMProcessDialogDialog() {
        return "showBOMProcessDialogDialog";
    }

    /**
     * The lower-case s is part of the name and must match the script exactly.
     */
    public static String showstaffSupDialog() {
        return "showstaffSupDialog";
    }

    public static String showYMDialog() {
        return "showYMDialog";
    }
}

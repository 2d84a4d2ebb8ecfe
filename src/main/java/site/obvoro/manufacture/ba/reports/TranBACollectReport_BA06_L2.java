/*
 * Layout variant that overrides only the column list and report code of its BA11 parent;
 * everything else about printing is inherited from that parent.
 */
package site.obvoro.manufacture.ba.reports;

import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import javax.servlet.http.HttpServletResponse;

/**
 * Prints the production material requisition (生产领料单) with the warehouse and order number of each line, in the layout of BA11.
 */
public class TranBACollectReport_BA06_L2 extends TranBACollectReport_BA11_L2 {

    public TranBACollectReport_BA06_L2(HttpServletResponse resp) {
        super(resp);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // 设置报表格式
        template.addColumn(new StringColumn("It_", "序", 2));
        // Columns print in the order they are added; the combined column shows Desc_ and Spec_
        // together, left aligned like the remark column.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        // Warehouse and order number fill the places that the sibling layouts use for part code,
        // stock, price or lot columns.
        template.addColumn(new StringColumn("CWCode_", "仓别", 4));
        template.addColumn(new StringColumn("OrdNo_", "订单号", 6));
        template.addColumn(new StringColumn("Remark_", "备注", 8).setAlign("left"));
    }

    @Override
    protected String reportCode() {
        return "BA06-L2";
    }
}

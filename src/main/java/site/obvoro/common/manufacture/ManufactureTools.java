package site.obvoro.common.manufacture;

import cn.cerc.db.core.IHandle;

import java.util.List;

import site.obvoro.common.core.ParamQuery;

/**
 * 生产共用工具
 */
public class ManufactureTools {

    /**
     * 更新成品的BOM阶数（PartInfo.BomLevel_）：成品阶数 = 其材料的最大阶数 + 1，无BOM的材料为 0 阶
     */
    public static void updateBomLevel(IHandle handle, List<String> codes, List<String> partCodes) {
        int level = 0;
        for (String code : codes)
            level = Math.max(level, ParamQuery.open(handle, "select BomLevel_ from PartInfo where CorpNo_=? and Code_=?",
                    handle.getCorpNo(), code).getInt("BomLevel_"));
        for (String partCode : partCodes)
            ParamQuery.exec(handle, "update PartInfo set BomLevel_=? where CorpNo_=? and Code_=?", level + 1,
                    handle.getCorpNo(), partCode);
    }

    /**
     * 部门在制库存（DeptStock.Stock_）；部门库存不分月份，ym 只标明所查的月份
     */
    public static double getDeptStock(IHandle handle, String ym, String partCode, String deptCode) {
        return ParamQuery.open(handle, "select Stock_ from DeptStock where CorpNo_=? and DeptCode_=? and PartCode_=?",
                handle.getCorpNo(), deptCode, partCode).getDouble("Stock_");
    }
}

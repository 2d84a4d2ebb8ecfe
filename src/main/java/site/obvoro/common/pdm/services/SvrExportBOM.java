package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 按产品展开已生效 BOM（BOMB 产品、BOML1 一阶材料）：材料用量 = 生产数量 × 组件数量 / 基础数量 × (1 + 损耗率)
 */
@Component
public class SvrExportBOM implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        double makeNum = headIn.getDouble("makeNum");
        DataSet ds = ParamQuery.open(handle, "select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.ProcCode_,"
                + "l1.CWCode_,l1.Remark_,pi.Class1_ from BOMB b inner join BOML1 l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_ "
                + "left join PartInfo pi on pi.CorpNo_=l1.CorpNo_ and pi.Code_=l1.PartCode_ "
                + "where b.CorpNo_=? and b.PartCode_=? and b.Final_=1 order by l1.It_",
                handle.getCorpNo(), headIn.getString("product"));
        DataSet dataOut = new DataSet();
        for (DataRow row : ds) {
            double baseNum = row.getDouble("BaseNum_") == 0 ? 1 : row.getDouble("BaseNum_");
            dataOut.append();
            dataOut.copyRecord(row, "PartCode_", "ProcCode_", "CWCode_", "Remark_", "Class1_");
            dataOut.setValue("Num_", makeNum * row.getDouble("AssNum_") / baseNum * (1 + row.getDouble("LoseRate_")));
        }
        return dataOut.setOk();
    }
}

/*
 * Writes and removes outsourced picking lists of type AL. AppendTranAL takes a fresh number and
 * copies each line of receipt adNo from TranC2B into TranD2B. It then writes the TranD2H header,
 * with the TBNo_ of cdsTranH's current row as ManageNo_. DeleteAL finds every header with a given
 * ManageNo_ and removes its lines and then the header. The two methods are linked only through
 * ManageNo_, so DeleteAL removes every list that AppendTranAL wrote for the same number.
 */
package site.obvoro.stock.al;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;

/**
 * 外协领料单（TranD2H、TranD2B，单别 AL，管理编号为报工单号）：外协完工入库后，按入库单的明细生成；
 * 报工单撤销时删除
 */
public class TAppTranAL {

    /** 删除报工单 opNo 生成的领料单 */
    public static void DeleteAL(IHandle handle, String opNo) {
        for (DataRow row : ParamQuery.open(handle, "select TBNo_ from TranD2H where CorpNo_=? and ManageNo_=?",
                handle.getCorpNo(), opNo)) {
            // Lines are removed by each header's number before the header itself; when no header
            // matches opNo, the loop body never runs and nothing is deleted.
            ParamQuery.exec(handle, "delete from TranD2B where CorpNo_=? and TBNo_=?", handle.getCorpNo(), row.getString("TBNo_"));
            ParamQuery.exec(handle, "delete from TranD2H where CorpNo_=? and TBNo_=?", handle.getCorpNo(), row.getString("TBNo_"));
        }
    }

    /** 按入库单 adNo 的明细生成已生效的领料单，管理编号为报工单号 */
    public static String AppendTranAL(IHandle handle, DataSet cdsTranH, String adNo) {
        String corpNo = handle.getCorpNo();
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.AL);
        DataSet lines = ParamQuery.open(handle, "select PartCode_,Desc_,Spec_,Unit_,Num_ from TranC2B"
                + " where CorpNo_=? and TBNo_=? order by It_", corpNo, adNo);
        int it = 0;
        for (DataRow line : lines) {
            it++;
            ParamQuery.exec(handle, "insert into TranD2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,Final_)"
                    + " values (?,?,?,?,?,?,?,?,1)", corpNo, tbNo, it, line.getString("PartCode_"), line.getString("Desc_"),
                    line.getString("Spec_"), line.getString("Unit_"), line.getDouble("Num_"));
        }
        // The header is written even when adNo has no lines, and it is inserted already confirmed
        // (Status_ 1, Final_ 1).
        ParamQuery.exec(handle, "insert into TranD2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,ManageNo_,Status_,Final_,"
                + "UpdateUser_,UpdateDate_) values (?,'AL',?,?,?,?,1,1,?,?)", corpNo, tbNo, new Datetime().getDate(),
                cdsTranH.getString("DeptCode_"), cdsTranH.getString("TBNo_"), handle.getUserCode(), new Datetime().toString());
        return tbNo;
    }
}

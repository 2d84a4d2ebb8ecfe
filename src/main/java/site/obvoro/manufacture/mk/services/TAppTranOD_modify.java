/*
 * Saves edits to a draft order within one transaction. It loads the OrdH head, refuses unless
 * Status_ is 0, and copies the allowed head fields. It then merges the dataIn rows into OrdB by
 * It_ and deletes stored lines whose It_ was not sent. dataIn must therefore carry the full set of
 * lines, not only the changed ones.
 */
package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 保存草稿订单（OrdH / OrdB）：更新单头栏位；明细按序号 It_ 更新或新增，未传入的序号删除
 */
@Component
@Scope("prototype")
public class TAppTranOD_modify implements IService {
    /**
     * Only these head fields can change. A field absent from the input head keeps its stored
     * value, and an empty string is stored as null.
     */
    private static final String[] HEAD_FIELDS = { "TBDate_", "CusCode_", "RecCode_", "DeptCode_", "SalesCode_", "WHCode_",
            "OutDate_", "ManageNo_", "Remark_" };
    /**
     * Body fields are copied the same way. Num_ is not in this list; it is set from MakeNum_ on
     * every posted line.
     */
    private static final String[] BODY_FIELDS = { "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_", "MakeNum_",
            "OutDate_", "Remark_", "CusPurNo_", "CusPurIt_" };

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", handle.getCorpNo(), tbNo);
            cdsTranH.open();
            // A stop inside the try-with-resources leaves the transaction uncommitted.
            DataValidateException.stopRun(String.format("找不到单据 %s", tbNo), cdsTranH.eof());
            // Only status 0 can be edited; any other value stops the save here.
            DataValidateException.stopRun("单据已生效或作废，不允许修改！", cdsTranH.getInt("Status_") != 0);
            cdsTranH.edit();
            for (String field : HEAD_FIELDS) {
                if (headIn.exists(field))
                    cdsTranH.setValue(field, "".equals(headIn.getValue(field)) ? null : headIn.getValue(field));
            }
            cdsTranH.setValue("UpdateUser_", handle.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdB", handle.getCorpNo(), tbNo);
            cdsTranB.open();
            // items collects every It_ sent. A duplicate It_ in dataIn edits the same line again,
            // and the later row's values win.
            Set<Integer> items = new HashSet<>();
            dataIn.first();
            while (dataIn.fetch()) {
                int it = dataIn.getInt("It_");
                // A negative quantity stops the whole save, including rows already posted earlier
                // in this loop, because commit is never reached.
                DataValidateException.stopRun(String.format("序 %s 数量不允许小于0！", it), dataIn.getDouble("MakeNum_") < 0);
                items.add(it);
                // A line that already exists is edited. Otherwise a new line is appended with its
                // key fields and Final_ set to false.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", handle.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("Final_", false);
                }
                for (String field : BODY_FIELDS) {
                    if (dataIn.current().exists(field))
                        cdsTranB.setValue(field, "".equals(dataIn.getValue(field)) ? null : dataIn.getValue(field));
                }
                cdsTranB.setValue("Num_", dataIn.getDouble("MakeNum_"));
                cdsTranB.post();
            }
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (!items.contains(cdsTranB.getInt("It_")))
                    cdsTranB.delete();
                else
                    cdsTranB.next();
            }
            tx.commit();
        }
        // Returns an empty data set marked ok.
        return new DataSet().setOk();
    }
}

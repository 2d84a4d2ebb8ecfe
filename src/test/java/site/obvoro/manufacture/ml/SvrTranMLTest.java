/*
 * Calls the SvrTranML services in one session, in the order a user would: append creates a draft,
 * modify writes its head and two lines, search and download read it back, update_status confirms
 * it and updateFinish closes a line. The draft is refused a line finish before confirming, and the
 * confirmed order refuses modify. call() and head() only build the service call and a head-only
 * DataSet.
 */
package site.obvoro.manufacture.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 杂项需求单 through its service: append, modify with two lines, search, confirm, finish a line,
 * and the code's own messages.
 */
public class SvrTranMLTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','MLD','杂项部')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values "
                + "('100001','MLP1','杂项一','A','PCS'),('100001','MLP2','杂项二','B','PCS')");
    }

    /**
     * Resolves the service by name under SvrTranML and runs it in-process on the given handle.
     */
    private static ServiceSign call(Handle handle, String service, DataSet dataIn) {
        return new ServiceSign("SvrTranML." + service).callLocal(handle, dataIn);
    }

    /**
     * Copies the row into the head of an empty DataSet, which is how search, download and
     * update_status take their filters.
     */
    private static DataSet head(DataRow row) {
        DataSet dataSet = new DataSet();
        dataSet.head().copyValues(row);
        return dataSet;
    }

    @Test
    public void appendModifyConfirmFinish() throws Exception {
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", "MLD");
            // Only the department is given. The service allocates the number, which starts with
            // ML.
            ServiceSign svr = call(handle, "append", dataIn);
            assertTrue(svr.isOk(), svr.message());
            String tbNo = svr.dataOut().head().getString("TBNo_");
            assertTrue(tbNo.startsWith("ML"), tbNo);

            dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo).setValue("ManageNo_", "ML-M").setValue("Remark_", "备料");
            dataIn.append().setValue("It_", 1).setValue("PartCode_", "MLP1").setValue("Num_", 3).setValue("CWCode_", "仓库");
            dataIn.append().setValue("It_", 2).setValue("PartCode_", "MLP2").setValue("Num_", 4).setValue("CWCode_", "仓库");
            // The head and body rows are sent together, and the body rows become the order's two
            // lines.
            svr = call(handle, "modify", dataIn);
            assertTrue(svr.isOk(), svr.message());

            // The search result carries the department's name, looked up from its code.
            DataSet found = call(handle, "search", head(DataRow.of("TBNo_", tbNo, "Status_", 0))).dataOut();
            assertEquals(1, found.size());
            assertEquals("杂项部", found.getString("DeptName_"));
            // download returns the body rows, one per line.
            assertEquals(2, call(handle, "download", head(DataRow.of("TBNo_", tbNo))).dataOut().size());

            // a draft line may not be finished
            DataSet finish = new DataSet();
            // updateFinish takes one body row per line to close, with the finish value in
            // MLFinish_.
            finish.append().setValue("TBNo_", tbNo).setValue("It_", 1).setValue("MLFinish_", 2);
            assertEquals("草稿或作废状态的单据不允许结案", call(handle, "updateFinish", finish).message());

            // The finish row is sent again once the order is confirmed, and it now succeeds. A
            // modify of the same data is refused from then on.
            assertTrue(call(handle, "update_status", head(DataRow.of("TBNo_", tbNo, "Status_", 1))).isOk());
            assertEquals("已确认的单据不可以进行修改保存！", call(handle, "modify", dataIn).message());
            assertTrue(call(handle, "updateFinish", finish).isOk());
            assertEquals(2, ParamQuery.open(handle, "select MLFinish_ from TranC2B where CorpNo_=? and TBNo_=? and It_=1",
                    handle.getCorpNo(), tbNo).getInt("MLFinish_"));
            // An empty number is rejected before anything is looked up.
            assertEquals("单据编号不允许为空！", call(handle, "modify", head(DataRow.of("TBNo_", ""))).message());
        }
    }
}

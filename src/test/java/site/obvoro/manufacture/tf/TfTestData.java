/*
 * Puts in the rows the hand-over and rework tests start from. Master rows go in with insert
 * ignore. Order, work plan, daily report and work plan process rows are deleted by their fixed
 * numbers and inserted again, and process stock of the two parts is cleared, so a run starts from
 * these rows again. value runs a query with ? parameters and gives its first column as text, which
 * the tests compare with expected numbers.
 */
package site.obvoro.manufacture.tf;

import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import site.obvoro.common.core.ParamQuery;

/**
 * Rows the hand-over and rework tests start from: two 16-character departments, two processes, an
 * order with two work plans, and a confirmed daily report handed to department TD2.
 */
class TfTestData {
    /**
     * D1 made report TOP1, and D2 takes it over.
     */
    static final String D1 = "TD00000100000001";
    static final String D2 = "TD00000100000002";

    static void insert() {
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001',?,'测试裁剪'),('100001',?,'测试缝制')", D1, D2);
        sql("insert ignore into BOMProcess (CorpNo_,It_,Code_,Name_) values ('100001',1,'TQ1','测试裁剪'),('100001',2,'TQ2','测试缝制')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001','TF1','测试衬衫','S','PCS'),"
                + "('100001','TF2','测试长裤','L','PCS')");
        // Every table is filtered by TBNo_, which holds the order, plan or report number in header
        // and line tables alike. This way the plain inserts below meet no rows left by an earlier
        // run.
        for (String table : new String[]{"OrdH", "OrdB", "WorkPlan", "ProDayH", "ProDayB", "t_wp_proc_detail"})
            sql("delete from " + table + " where CorpNo_='100001' and TBNo_ in ('TOD1','TWP1','TWP2','TOP1')");
        // Emptied so that the stock the tests read comes only from their own confirmations and
        // cancellations.
        sql("delete from t_proc_stock where PartCode_ in ('TF1','TF2')");
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,OutDate_,ManageNo_) values ('100001','TOD1',curdate(),curdate(),'TM-1')");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,MakeNum_,Final_) values "
                + "('100001','TOD1',1,'TF1','测试衬衫','S','PCS',20,1),('100001','TOD1',2,'TF2','测试长裤','L','PCS',12,1)");
        sql("insert into WorkPlan (CorpNo_,TBNo_,TBDate_,OrdNo_,OrdIt_,Num_) values "
                + "('100001','TWP1',curdate(),'TOD1',1,20),('100001','TWP2',curdate(),'TOD1',2,12)");
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,TakeDept_,Status_) values ('100001','TOP1',curdate(),?,?,1)", D1, D2);
        // Both lines report process TQ1 with ToTF_ 0, so neither is handed over yet: 10 of TF1
        // through TWP1 and 6 of TF2 through TWP2.
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,PartCode_,ProcCode_,WPNo_,OutNum_,Final_,ToTF_) values "
                + "('100001','TOP1',1,'TOD1',1,'TF1','TQ1','TWP1',10,1,0),('100001','TOP1',2,'TOD1',2,'TF2','TQ1','TWP2',6,1,0)");
        // Status_ 2, with OPNum_ equal to the reported 10 and 6 and TFNum_ 0; confirming the
        // hand-over raises TWP1's status to 3.
        sql("insert into t_wp_proc_detail (CorpNo_,TBNo_,ProcCode_,Status_,OPNum_,TFNum_) values "
                + "('100001','TWP1','TQ1',2,10,0),('100001','TWP2','TQ1',2,6,0)");
    }

    /** The first value of a query. */
    static String value(String sql, Object... params) {
        // try-with-resources closes the session when the method leaves, whether it returns or
        // throws.
        try (AppSession session = new AppSession()) {
            var ds = ParamQuery.open(new Handle(session), sql, params);
            // No row gives "", so a missing row fails the equality check instead of throwing.
            // Otherwise the first column is read, looked up by its name.
            return ds.eof() ? "" : ds.current().getString(ds.fields().names().get(0));
        }
    }
}

/*
 * Inserts the master data that FrmWorkPieceTest runs on: two departments, three workers, one
 * process with two steps, two parts, a two-line order and a dispatch. Most rows use insert ignore,
 * so rows left from earlier runs are kept and a rerun does not fail on their keys.
 */
package site.obvoro.manufacture.mk;

import static site.obvoro.manufacture.TestProgram.sql;

/**
 * Master data of the piece-work tests: staff, processes, steps, parts, an order and a dispatch.
 */
class PieceData {

    static void insert() {
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','KD1','计件部'),('100001','KD2','包装部')");
        sql("insert ignore into p_hr (CorpNo_,Code_,Name_,DeptCode_,Coefficient_,WorkStatus_) values "
                + "('100001','KH1','计件甲','KD1',1.5,1),('100001','KH2','计件乙','KD1',1,1),('100001','KH3','计件丙','KD2',1,1)");
        sql("insert ignore into BOMProcess (CorpNo_,Code_,Name_) values ('100001','KC1','计件装配')");
        sql("insert ignore into WorkStep (CorpNo_,StepCode_,StepName_,ProcCode_,StepWage_) values "
                + "('100001','KS1','计件焊接','KC1',0.5),('100001','KS2','计件打包','KC1',0.2)");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values "
                + "('100001','KP1','计件螺丝','M4','PCS'),('100001','KP2','计件垫片','8mm','PCS')");
        sql("insert ignore into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,MakeNum_) values "
                + "('100001','ODK1',1,'KP1',100,100),('100001','ODK1',2,'KP2',50,50)");
        sql("delete from WorkPlan where CorpNo_='100001' and TBNo_='KWK1'");
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,Num_) values ('100001','KWK1',1,'ODK1',1,30)");
    }
}

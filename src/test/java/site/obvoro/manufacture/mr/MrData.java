/*
 * Seeds the rows the MRP tests share, once per JVM however many test classes call insert.
 */
package site.obvoro.manufacture.mr;

import static site.obvoro.manufacture.TestProgram.sql;

/**
 * The rows the MRP and analysis jobs start from: a department, a customer, two suppliers, two
 * products with their BOM (RP1: 2 x RM1 + 1 x RM2, RP2: 3 x RM2), material stock, a confirmed
 * sales order of both products and a work order of each.
 */
class MrData {
    /**
     * Set before the first sql call, so later calls return at once even when an insert of the
     * first call threw.
     */
    private static boolean done;

    /**
     * synchronized makes the check and the set of done a single step when test classes call insert
     * at the same time.
     */
    static synchronized void insert() {
        if (done)
            return;
        done = true;
        sql("insert into dept (CorpNo_,Code_,Name_) values ('100001','RD1','计划部')");
        sql("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_) values ('100001','RC1','测试客户','测试客户公司')");
        sql("insert into SupInfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','RS1','测试厂商','测试厂商')");
        // RM1 and RM2 come from supplier RS1 at InUP_ 2 and 3. RP3 gets no BOM below, so it
        // expands to no materials.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,ListUP_,SupCode_,PurFrontDay_,BomLevel_,DeptCode_) values "
                + "('100001','RP1','测试成品','A','台',0,10,'',1,0,''),('100001','RP2','测试半品','B','台',0,5,'',1,0,''),"
                + "('100001','RP3','无料成品','C','台',0,5,'',1,0,''),"
                + "('100001','RM1','测试材料一','M1','PCS',2,0,'RS1',1,0,''),('100001','RM2','测试材料二','M2','PCS',3,0,'RS1',1,0,'')");
        sql("insert into BOMH (CorpNo_,TBNo_,CusCode_,Final_) values ('100001','RBM1','',1),('100001','RBM2','',1)");
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','RBM1','RP1',1),('100001','RBM2','RP2',1)");
        // Each row gives AssNum_ per BaseNum_ with LoseRate_ 0: 2 RM1 and 1 RM2 for each RP1, 3
        // RM2 for each RP2.
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,LoseRate_) values "
                + "('100001','RBM1',1,'RM1',2,1,0),('100001','RBM1',2,'RM2',1,1,0),('100001','RBM2',1,'RM2',3,1,0)");
        sql("insert into StockTotal (CorpNo_,YM_,PartCode_,Stock_) values ('100001',date_format(curdate(),'%Y%m'),'RM1',100),"
                + "('100001',date_format(curdate(),'%Y%m'),'RM2',10)");
        sql("insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) values ('100001','RM1',100,100),('100001','RM2',10,10)");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,ManageNo_,Status_,Final_,ToMK_) values "
                + "('100001','OD','ROD1',curdate(),'RC1','TM-1',1,1,1),('100001','OD','ROD2',curdate(),'RC1','TM-2',1,1,1)");
        // ROD2 orders RP1 2 and RP2 4, the lines FrmMrpBomTest adds to its plans; every line
        // starts with MakeNum_ 0.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,ToMK_,Final_) values "
                + "('100001','ROD1',1,'RP1','测试成品','A','台',10,0,1,1),('100001','ROD1',2,'RP2','测试半品','B','台',2,0,1,1),"
                + "('100001','ROD1',3,'RP3','无料成品','C','台',1,0,1,1),('100001','ROD2',1,'RP1','测试成品','A','台',2,0,1,1),"
                + "('100001','ROD2',2,'RP2','测试半品','B','台',4,0,1,1)");
        sql("insert into WorkPlan (CorpNo_,TBNo_,TBDate_,DeptCode_,OrdNo_,OrdIt_,Num_,MakeDate_) values "
                + "('100001','RWK1',curdate(),'RD1','ROD1',1,5,curdate()),('100001','RWK2',curdate(),'RD1','ROD1',2,2,curdate())");
    }
}

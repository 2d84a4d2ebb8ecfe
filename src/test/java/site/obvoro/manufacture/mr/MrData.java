package site.obvoro.manufacture.mr;

import static site.obvoro.manufacture.TestProgram.sql;

/**
 * The rows the MRP and analysis jobs start from: a department, a customer, two suppliers, two
 * products with their BOM (TP1: 2 x TM1 + 1 x TM2, TP2: 3 x TM2), material stock, a confirmed
 * sales order of both products and a work order of each.
 */
class MrData {
    private static boolean done;

    static synchronized void insert() {
        if (done)
            return;
        done = true;
        sql("insert into dept (CorpNo_,Code_,Name_) values ('100001','TD1','测试部')");
        sql("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_) values ('100001','TC1','测试客户','测试客户公司')");
        sql("insert into SupInfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','TS1','测试厂商','测试厂商')");
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,ListUP_,SupCode_,PurFrontDay_,BomLevel_,DeptCode_) values "
                + "('100001','TP1','测试成品','A','台',0,10,'',1,0,''),('100001','TP2','测试半品','B','台',0,5,'',1,0,''),"
                + "('100001','TP3','无料成品','C','台',0,5,'',1,0,''),"
                + "('100001','TM1','测试材料一','M1','PCS',2,0,'TS1',1,0,''),('100001','TM2','测试材料二','M2','PCS',3,0,'TS1',1,0,'')");
        sql("insert into BOMH (CorpNo_,TBNo_,CusCode_,Final_) values ('100001','TBM1','',1),('100001','TBM2','',1)");
        sql("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('100001','TBM1','TP1',1),('100001','TBM2','TP2',1)");
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,LoseRate_) values "
                + "('100001','TBM1',1,'TM1',2,1,0),('100001','TBM1',2,'TM2',1,1,0),('100001','TBM2',1,'TM2',3,1,0)");
        sql("insert into StockTotal (CorpNo_,YM_,PartCode_,Stock_) values ('100001',date_format(curdate(),'%Y%m'),'TM1',100),"
                + "('100001',date_format(curdate(),'%Y%m'),'TM2',10)");
        sql("insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) values ('100001','TM1',100,100),('100001','TM2',10,10)");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,ManageNo_,Status_,Final_,ToMK_) values "
                + "('100001','OD','TOD1',curdate(),'TC1','TM-1',1,1,1),('100001','OD','TOD2',curdate(),'TC1','TM-2',1,1,1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,ToMK_,Final_) values "
                + "('100001','TOD1',1,'TP1','测试成品','A','台',10,0,1,1),('100001','TOD1',2,'TP2','测试半品','B','台',2,0,1,1),"
                + "('100001','TOD1',3,'TP3','无料成品','C','台',1,0,1,1),('100001','TOD2',1,'TP1','测试成品','A','台',2,0,1,1),"
                + "('100001','TOD2',2,'TP2','测试半品','B','台',4,0,1,1)");
        sql("insert into WorkPlan (CorpNo_,TBNo_,TBDate_,DeptCode_,OrdNo_,OrdIt_,PartCode_,MakeNum_,Num_,MakeDate_) values "
                + "('100001','TWK1',curdate(),'TD1','TOD1',1,'TP1',5,5,curdate()),('100001','TWK2',curdate(),'TD1','TOD1',2,'TP2',2,2,curdate())");
    }
}

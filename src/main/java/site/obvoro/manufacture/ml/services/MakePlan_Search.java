/*
 * Lists the lines of one production order that still need production work. It joins OrdB lines
 * with PartInfo to get class fields and requires the order to have lines and Final_ set. It then
 * outputs only lines with ToMK_ equal to 1 and a positive remaining quantity. The result is
 * returned with state 1 even when no line qualifies.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/**
 * 查找生产单中所需生产的单据明细
 * 
 */
public class MakePlan_Search extends Handle {

    public MakePlan_Search(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();

        // 检查单号
        DataValidateException.stopRun("生产单号不允许为空！", !headIn.hasValue("OrdNo_"));

        String ordNo = headIn.getString("OrdNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.MakeNum_,b.PlanNum_,b.BackNum_,b.ToMK_,b.Desc_,b.Spec_,b.Unit_,b.Final_,b.PartCode_,");
        ds.add("p.Class1_,p.Class2_,p.Class3_,b.Finish_,b.MKFinish_ from %s b", "OrdB");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), ordNo);
        // Only corp 184009 gets an ORDER BY, which sorts by class, description and spec converted
        // to gbk; other corps get rows in unspecified order.
        if ("184009".equals(getCorpNo())) {
            ds.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
            ds.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        }
        ds.open();

        DataValidateException.stopRun(String.format("生产单号 %s 单身内容为空！", ordNo), ds.size() == 0);
        // Final_ is read from the record the cursor sits on after open, which is the first line.
        DataValidateException.stopRun(String.format("生产单号 %s 没有生效！", ordNo), !ds.getBoolean("Final_"));

        DataSet dataOut = new DataSet();
        // For corps 174003 and 204006 the Finish_ and MKFinish_ conditions are bypassed, leaving
        // only ToMK_ and quantity.
        var custom = ("174003").equals(getCorpNo()) || ("204006").equals(getCorpNo());
        while (ds.fetch()) {
            // 只输出 ToMK_ 为 1 的单据，非定制帐套还需检查 Finish_ 与 MKFinish_
            if (ds.getInt("ToMK_") == 1 && ((custom) ? true : ds.getInt("Finish_") != 2)
                    && ((custom) ? true : ds.getInt("MKFinish_") == 0)) {
                double makeNum = ds.getDouble("MakeNum_");
                double planNum = ds.getDouble("PlanNum_");
                double backNum = ds.getDouble("BackNum_");
                // Remaining work is make minus planned plus returned. For example, 100-80+5=25 is
                // output, while 100-100+0=0 is skipped.
                if (makeNum - planNum + backNum > 0) {
                    dataOut.append();
                    dataOut.setValue("OrdNo_", ds.getString("TBNo_"));
                    dataOut.setValue("OrdIt_", ds.getInt("It_"));
                    dataOut.setValue("Desc_", ds.getString("Desc_"));
                    dataOut.setValue("Spec_", ds.getString("Spec_"));
                    dataOut.setValue("Unit_", ds.getString("Unit_"));
                    dataOut.setValue("MakeNum_", makeNum);
                    dataOut.setValue("PlanNum_", planNum);
                    dataOut.setValue("BackNum_", backNum);
                    // WorkNum_ repeats the remaining quantity tested above, so callers need not
                    // recompute it.
                    dataOut.setValue("WorkNum_", makeNum - planNum + backNum);
                    dataOut.setValue("PartCode_", ds.getString("PartCode_"));
                    dataOut.setValue("Class1_", ds.getString("Class1_"));
                    dataOut.setValue("Class2_", ds.getString("Class2_"));
                    dataOut.setValue("Class3_", ds.getString("Class3_"));
                }
            }
        }

        return dataOut.setState(1);
    }

}

/*
 * Saves a new draft transfer slip. append reads the source and target warehouses from the input
 * head and the items from the input rows. It creates a document number, then inserts one TranAHH
 * header and one TranAHB line per input row in a single transaction, and returns the number in the
 * output head.
 */
package site.obvoro.stock.ah;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;

/**
 * 调拨单：新增草稿单据（单头 TranAHH，单身 TranAHB），由来源仓别调往目的仓别
 */
@Component
@Scope("prototype")
public class TAppTranAH extends CustomService {

    public boolean append() {
        DataRow headIn = dataIn().head();
        // Input with no rows fails before a number is created or a transaction is opened.
        if (dataIn().size() == 0)
            return fail("调拨单没有单身，不允许保存！");
        // The number is created before the transaction begins.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.AH);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsH = new MysqlQuery(this);
            cdsH.add("select * from %s", "TranAHH");
            // Opened on the new number, so the dataset starts empty and is only used to add the
            // header row.
            cdsH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsH.open();
            cdsH.append();
            cdsH.setValue("CorpNo_", getCorpNo());
            cdsH.setValue("TB_", TBType.AH.name());
            cdsH.setValue("TBNo_", tbNo);
            // The document date defaults to today when the input has none.
            cdsH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsH.setValue("SrcWHCode_", headIn.getString("SrcWHCode_"));
            cdsH.setValue("TarWHCode_", headIn.getString("TarWHCode_"));
            cdsH.setValue("Remark_", headIn.getString("Remark_"));
            cdsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsH.setValue("RDCode_", headIn.getString("RDCode_"));
            // Status_ 0 and Final_ false save the slip as an unconfirmed draft.
            cdsH.setValue("Status_", 0);
            cdsH.setValue("Final_", false);
            cdsH.setValue("AppUser_", getUserCode());
            cdsH.setValue("AppDate_", new Datetime());
            cdsH.setValue("UpdateUser_", getUserCode());
            cdsH.setValue("UpdateDate_", new Datetime());
            cdsH.post();

            MysqlQuery cdsB = new MysqlQuery(this);
            cdsB.add("select * from %s", "TranAHB");
            cdsB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            cdsB.open();
            // Line numbers run 1, 2, 3… in input row order; any It_ in the input is ignored.
            int it = 0;
            for (DataRow row : dataIn()) {
                cdsB.append();
                cdsB.setValue("CorpNo_", getCorpNo());
                cdsB.setValue("TBNo_", tbNo);
                cdsB.setValue("It_", ++it);
                cdsB.setValue("PartCode_", row.getString("PartCode_"));
                cdsB.setValue("Desc_", row.getString("Desc_"));
                cdsB.setValue("Spec_", row.getString("Spec_"));
                cdsB.setValue("Unit_", row.getString("Unit_"));
                cdsB.setValue("Num_", row.getDouble("Num_"));
                cdsB.setValue("SrcCWCode_", row.getString("SrcCWCode_"));
                cdsB.setValue("TarCWCode_", row.getString("TarCWCode_"));
                cdsB.setValue("Remark_", row.getString("Remark_"));
                cdsB.setValue("Final_", false);
                cdsB.post();
            }
            // Commits only after the header and every line have been posted.
            tx.commit();
        }
        // The caller gets the new document number back in the output head.
        dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }
}

/*
 * The report data for a stock-preparation notice is built by loading the order through the
 * TAppTranOD.download service. Its header is then enriched with session and receiving-customer
 * details, and each detail row is given a quantity and a total stock.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.LocalService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 仓别单据的报表资料
 */
@Component
@Scope("prototype")
public class TAppStockCW extends CustomService {

    /**
     * 备货通知单资料：单据 TBNo_ 的单头（客户、收货客户、业务、打印人员）与明细（Num_ 数量、Stock_ 总库存、CurStock_ 仓库存）
     */
    public boolean GetReportData5() {
        // The order is read through the local service call. If that call fails, its message is
        // returned as this call's failure.
        LocalService svr = new LocalService(this, "TAppTranOD.download");
        svr.dataIn().head().setValue("TBNo_", dataIn().head().getString("TBNo_"));
        if (!svr.exec())
            return fail(svr.message());
        DataSet order = svr.dataOut();
        DataRow head = dataOut().head();
        // All order header fields are copied first, so the setValue calls below override the
        // matching names.
        head.copyValues(order.head());
        head.setValue("CorpName_", getCorpNo());
        head.setValue("SalesName", order.head().getString("SalesName_"));
        head.setValue("PrintUser_", getSession().getUserName());
        head.setValue("AppUser_", order.head().getString("AppName"));
        // The stored application time is cut down to its date part.
        head.setValue("AppDate_", new Datetime(order.head().getString("AppDate_")).getDate());
        DataSet cus = ParamQuery.open(this, "select Contact_,Tel1_,Address_ from cusinfo where CorpNo_=? and Code_=?",
                getCorpNo(), order.head().getString("RecCode_"));
        // The receiving customer's contact, phone and address are copied in only if RecCode_ is
        // found.
        if (!cus.eof())
            head.copyValues(cus.current());
        // Num_ comes from the order row's MakeNum_. Stock_ is the PartStock total across
        // warehouses, or 0 when the part has no row.
        for (DataRow row : order) {
            dataOut().append().copyRecord(row);
            dataOut().setValue("Num_", row.getDouble("MakeNum_"));
            DataSet stock = ParamQuery.open(this, "select Stock_ from PartStock where CorpNo_=? and Code_=?", getCorpNo(),
                    row.getString("PartCode_"));
            dataOut().setValue("Stock_", stock.eof() ? 0 : stock.getDouble("Stock_"));
        }
        return true;
    }
}

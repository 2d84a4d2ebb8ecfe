/*
 * The methods answer part and stock lookups for the service layer: part selection, a stock list
 * joined from PartInfo and PartStock, the usable warehouse list, and one part's stock in one
 * warehouse. Every query is scoped to the current corp number. AddSearch builds the shared name,
 * spec and code condition.
 */
package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.stock.bo.GetStockDetail;

/**
 * 商品库存服务
 */
@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {

    /**
     * 商品查询条件：品名、规格、商品编号任一包含 text
     */
    public static String AddSearch(String alias, String text) {
        // The text is escaped and embedded as a quoted literal rather than bound. For example,
        // alias pi with text ab gives (pi.Desc_ like '%ab%' or pi.Spec_ like '%ab%' or pi.Code_
        // like '%ab%').
        String value = "'%" + Utils.safeString(text) + "%'";
        return String.format("(%1$s.Desc_ like %2$s or %1$s.Spec_ like %2$s or %1$s.Code_ like %2$s)", alias, value);
    }

    /**
     * 选择商品：按商品编号（或查询条件、类别）查询商品资料，OriUP_ 为进货单价
     */
    public boolean SelectProduct() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        f.byField("pi.Code_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byParam(AddSearch("pi", headIn.getString("SearchText_")));
        f.byField("pi.Class1_", headIn.getString("Class1_"));
        f.byField("pi.Class2_", headIn.getString("Class2_"));
        f.byField("pi.Class3_", headIn.getString("Class3_"));
        // The %s placeholder receives the table name. The aliases used in the byField calls above
        // must match pi here.
        f.add("select pi.*,pi.InUP_ as OriUP_ from %s pi", "PartInfo");
        f.setOrderText("order by pi.Code_");
        dataOut().appendDataSet(f.openReadonly());
        return true;
    }

    /**
     * 商品库存列表：品名、规格、商品编号包含 SearchText_ 的商品，及其库存、虚拟库存、待出货量、待进货量
     */
    public boolean download() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        if (headIn.hasValue("SearchText_"))
            f.byParam(AddSearch("pi", headIn.getString("SearchText_")));
        f.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,ps.VirtualStock_,ps.OrdNum_,ps.PurNum_ from %s pi",
                "PartInfo");
        // The join is a left join, so parts without a PartStock row are listed with null stock
        // columns.
        f.add("left join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        f.setOrderText("order by pi.Code_");
        dataOut().appendDataSet(f.openReadonly());
        return true;
    }

    /**
     * 可用的仓别：仓别资料 PartStockCW 与仓别清单 stockcwlist（未停用者）的合集，帐套默认仓别总在其中；
     * CWCode_ 为仓别代码，另有 Name_
     */
    public boolean GetDfPartCWList() {
        // The union removes only identical code and name pairs. A code listed with two names can
        // come back twice.
        DataSet ds = ParamQuery.open(this, "select Code_ as CWCode_,Name_ from PartStockCW where CorpNo_=? "
                + "union select CWCode_,Name_ from stockcwlist where CorpNo_=? and ifnull(Disable_,0)=0 order by CWCode_",
                getCorpNo(), getCorpNo());
        String defaultCW = DefaultCWCode.getString(this);
        // When the default warehouse is not in the list, it is added first, with its code also
        // used as its name.
        if (!ds.locate("CWCode_", defaultCW))
            dataOut().append().setValue("CWCode_", defaultCW).setValue("Name_", defaultCW);
        // Codes already in the output are skipped, so the first name seen for a code is kept.
        for (DataRow row : ds)
            if (!dataOut().locate("CWCode_", row.getString("CWCode_")))
                dataOut().append().setValue("CWCode_", row.getString("CWCode_")).setValue("Name_", row.getString("Name_"));
        return true;
    }

    /**
     * 商品 PartCode_ 在仓别 CWCode_ 的库存 Stock_（StockNum 最近月份的结存）
     */
    public boolean GetStockNum() {
        DataRow headIn = dataIn().head();
        dataOut().head().setValue("Stock_",
                GetStockDetail.getStockNum(this, headIn.getString("PartCode_"), headIn.getString("CWCode_")));
        return true;
    }
}

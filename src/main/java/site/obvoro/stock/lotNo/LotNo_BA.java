/*
 * Books the lots used by picking lists (TB_ 'BA') in t_lotno_detail, where each row points at its
 * receipt row through SrcNo_. save adds a draft row (Status_ 0, UsedNum_ 0) for each lot.
 * checkLotNo tests the recorded total against the picked quantity. updateNum_Status moves each
 * row's Num_ into or out of the UsedNum_ of its receipt row and flips Status_. delete drops only
 * draft rows, and selectLotNo shows the rows in a page. Rows in force stay until updateNum_Status
 * returns them, so a receipt's used quantity and its rows' status change together.
 */
package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * 领料单的批号记账：领料单所用批号记入 t_lotno_detail（SrcNo_ 为来源入库单），生效时计入来源单的已使用数量，撤销时退回
 */
@Component
@Scope("prototype")
public class LotNo_BA extends Handle implements ILotNoImpl {

    /** 商品是否启用批号管理（PartInfo.UseLotNo_） */
    public boolean isUseLotNo(IHandle handle, String partCode) {
        DataSet ds = ParamQuery.open(handle, "select UseLotNo_ from PartInfo where CorpNo_=? and Code_=?",
                handle.getCorpNo(), partCode);
        return !ds.eof() && ds.getBoolean("UseLotNo_");
    }

    @Override
    public void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo) {
        // ID_ and UpdateKey_ each get a fresh GUID, and tbDate is stored in its string form.
        ParamQuery.exec(this, "insert into t_lotno_detail (ID_,CorpNo_,TB_,TBNo_,TBDate_,PartCode_,LotNo_,CWCode_,Num_,"
                + "UsedNum_,SrcNo_,Status_,AppUser_,AppDate_,UpdateUser_,UpdateDate_,UpdateKey_) "
                + "values (?,?,?,?,?,?,?,?,?,0,?,0,?,?,?,?,?)", Utils.newGuid(), getCorpNo(), "BA", tbNo,
                tbDate.toString(), partCode, lotNo, cwCode, num, srcNo, getUserCode(), new Datetime().toString(),
                getUserCode(), new Datetime().toString(), Utils.newGuid());
    }

    /** 单据所记批号数量是否已足领料数量 */
    public boolean checkLotNo(IHandle handle, String tbNo, String partCode, double num) {
        DataSet ds = ParamQuery.open(handle, "select sum(Num_) as Num_ from t_lotno_detail where CorpNo_=? and TBNo_=? "
                + "and PartCode_=?", handle.getCorpNo(), tbNo, partCode);
        // Recording more than is needed passes: 5 recorded against 4 needed is true, while 3
        // against 4 is false.
        return Utils.roundTo(ds.getDouble("Num_") - num, -4) >= 0;
    }

    /**
     * 生效（1）：批号记录计入来源入库单的已使用数量；撤销（-1）：自来源单退回
     */
    public void updateNum_Status(String tbNo, String partCode, int status) {
        DataSet ds = ParamQuery.open(this, "select UID_,Num_,SrcNo_,LotNo_,CWCode_,Status_ from t_lotno_detail "
                + "where CorpNo_=? and TBNo_=? and PartCode_=?", getCorpNo(), tbNo, partCode);
        for (DataRow row : ds) {
            boolean used = row.getInt("Status_") == 1;
            // Each row is booked at most once per direction: confirming skips rows already at 1
            // and revoking skips rows not at 1, so repeating a call changes nothing.
            if (status == 1 && used || status != 1 && !used)
                continue;
            // Confirming a row of Num_ 4 taken from receipt ABEO1 adds 4 to that receipt row's
            // UsedNum_; revoking it later adds -4.
            double num = status == 1 ? row.getDouble("Num_") : -row.getDouble("Num_");
            // The receipt row is found by its document number (this row's SrcNo_), part, lot and
            // warehouse; an empty SrcNo_ marks it as a receipt row rather than a use.
            ParamQuery.exec(this, "update t_lotno_detail set UsedNum_=UsedNum_+? where CorpNo_=? and TBNo_=? "
                    + "and PartCode_=? and LotNo_=? and CWCode_=? and SrcNo_=''", num, getCorpNo(),
                    row.getString("SrcNo_"), partCode, row.getString("LotNo_"), row.getString("CWCode_"));
            // A revoked row goes back to 0 rather than -1, which lets delete remove it and lets a
            // later confirm book it again.
            ParamQuery.exec(this, "update t_lotno_detail set Status_=? where UID_=?", status == 1 ? 1 : 0,
                    row.getInt("UID_"));
        }
    }

    /** 删除单据的批号记录 */
    public void delete(IHandle handle, String tbNo) {
        // Rows in force are kept, so a quantity they added to a receipt's UsedNum_ always keeps a
        // row that can return it.
        ParamQuery.exec(handle, "delete from t_lotno_detail where CorpNo_=? and TBNo_=? and Status_=0",
                handle.getCorpNo(), tbNo);
    }

    /**
     * 领料单的批号明细页；草稿单据可去选择批号
     */
    public IPage selectLotNo(CustomForm form, String tbNo, int status) {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().addLeftMenu("TFrmTranBA", "生产领料单");
        page.getHeader().addLeftMenu("TFrmTranBA.modify?tbNo=" + tbNo, "修改生产领料单");
        page.getHeader().setPageTitle("批号明细");
        DataSet ds = ParamQuery.open(form, "select PartCode_,LotNo_,CWCode_,Num_,SrcNo_,Status_ from t_lotno_detail "
                + "where CorpNo_=? and TBNo_=? order by PartCode_,LotNo_", form.getCorpNo(), tbNo);
        DataGrid grid = page.createGrid(page.getContent(), ds);
        new ItField(grid);
        new StringField(grid, "商品编号", "PartCode_", 6);
        new StringField(grid, "批号", "LotNo_", 6);
        new StringField(grid, "仓别", "CWCode_", 4);
        new DoubleField(grid, "数量", "Num_", 4);
        new StringField(grid, "来源单号", "SrcNo_", 6);
        // Only a draft (status 0) gets the button that opens lot selection.
        if (status == 0)
            page.getFooter().addButton("选择批号", "TFrmTranBA.selectLotNo?tbNo=" + tbNo);
        return page;
    }
}

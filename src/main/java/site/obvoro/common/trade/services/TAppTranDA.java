package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DADefaultSupCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.trade.purchase.CreatePur;

/**
 * 采购订单（DA）：由订单的采购计划生成，每个厂商（商品主要厂商，否则最后厂商，否则默认厂商）一张草稿采购单
 */
@Component
public class TAppTranDA implements IService {

    /** 单头 OrdNo_（订单），单身 PartCode_、ReqNum_（请购数量）；返回各采购单号 TBNo_ */
    public DataSet AppendShopingCar(IHandle handle, DataSet dataIn)
            throws DataValidateException, WorkingException, PartNotFindException {
        String ordNo = dataIn.head().getString("OrdNo_");
        DataValidateException.stopRun("请选择要生成采购单的商品！", dataIn.eof());
        DataSet ord = ParamQuery.open(handle, "select ManageNo_ from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), ordNo);
        String manageNo = ord.eof() || "".equals(ord.getString("ManageNo_")) ? ordNo : ord.getString("ManageNo_");
        Map<String, DataSet> bySup = new LinkedHashMap<>();
        for (DataRow row : dataIn) {
            String partCode = row.getString("PartCode_");
            DataValidateException.stopRun(String.format("商品 %s 的请购数量必须大于0！", partCode), row.getDouble("ReqNum_") <= 0);
            DataSet part = ParamQuery.open(handle, "select SupCode_,LastSupCode_ from PartInfo where CorpNo_=? and Code_=?",
                    handle.getCorpNo(), partCode);
            if (part.eof())
                throw new PartNotFindException(partCode);
            String supCode = !"".equals(part.getString("SupCode_")) ? part.getString("SupCode_")
                    : !"".equals(part.getString("LastSupCode_")) ? part.getString("LastSupCode_")
                            : Application.getBean(DADefaultSupCode.class).getValue(handle);
            if ("".equals(supCode))
                throw new WorkingException(String.format("商品编号 %s 没有找到可下单的供应商，作业停止！", partCode));
            bySup.computeIfAbsent(supCode, k -> new DataSet()).append().copyRecord(row);
        }
        DataSet dataOut = new DataSet();
        String whCode = DefaultCWCode.getString(handle);
        CreatePur pur = new CreatePur(handle);
        try (Transaction tx = new Transaction(handle)) {
            for (Map.Entry<String, DataSet> entry : bySup.entrySet()) {
                String supCode = entry.getKey();
                String tbNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
                TBStore store = TBFactory.getBean(handle, TBType.DA);
                store.open(tbNo);
                pur.appendPurH(store.getQuery(0), tbNo, supCode, manageNo, whCode);
                GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
                for (DataRow row : entry.getValue()) {
                    String partCode = row.getString("PartCode_");
                    double num = row.getDouble("ReqNum_");
                    pur.appendPurB(store.getQuery(1), null, tbNo, partCode, num,
                            price.of(partCode).orGetCDPrice(num).orGetBasePrice().get(), false, new FastDate(), "", whCode,
                            ordNo, 0, false);
                }
                store.save();
                dataOut.append().setValue("TBNo_", tbNo);
            }
            tx.commit();
        }
        return dataOut.setState(1);
    }
}

package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 复制拆箱数据时的插件扩展点
     */
    public interface TAppODToTB_copyProdayDetailImpl extends PluginsImpl {
        void copyProdayDetail_attachProdayDetail(IHandle ih, MysqlQuery ds);
    }

    private void updateProdayB(IHandle ih, String tbNo) throws WorkingException, DataValidateException {
        // 按订单项汇总拆箱明细数量
        MysqlQuery ds = new MysqlQuery(ih);
        ds.add("select OrdNo_,OrdIt_,PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();

        String table = tbNo.startsWith(TBType.AB.name()) ? "TranA2B" : "ProDayB";
        MysqlQuery cdsTmp = new MysqlQuery(ih);
        cdsTmp.add("select * from %s", table);
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
        cdsTmp.open();

        MysqlQuery cdsTranH = new MysqlQuery(ih);
        if (tbNo.startsWith(TBType.AB.name())) {
            cdsTranH.add("select * from %s", "TranA2H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
            cdsTranH.open();
        }
        // 菜单是否使用折本含税与汇率
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 进货单累加原币金额
        double toriAmount = 0;
        // 进货单累加原币箱金额
        double tboxAmount = 0;
        // 开始计算
        while (cdsTmp.fetch()) {
            //进货单编号为AB开头
            if (tbNo.startsWith(TBType.AB.name())) {
                if (ds.locate("OrdNo_;OrdIt_", cdsTmp.getString("PurNo_"), cdsTmp.getString("PurIt_"))) {
                    cdsTmp.edit();
                    cdsTmp.setValue("Num_", ds.getDouble("Num_"));//法定数量
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));//件数 法定数量/单位计量换算
                    if (cdsTmp.getDouble("SpareNum_") > 0) {
                        // 赠品没有金额
                        cdsTmp.setValue("SpareNum_", ds.getDouble("Num_"));
                        cdsTmp.setValue("OriAmount_", 0);//原币金额
                        cdsTmp.setValue("BoxOriAmount_", 0);//原币箱金额
                    } else {
                        cdsTmp.setValue("SpareNum_", 0);
                        // 启用折本含税与汇率时按币别格式化金额，否则保留四位小数
                        if (isOrderMenu) {
                            cdsTmp.setValue("OriAmount_", currencyRate.formatAmount(ih, cdsTranH.getString("Currency_"),
                                    cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("Num_")));
                            cdsTmp.setValue("BoxOriAmount_", currencyRate.formatAmount(ih, cdsTranH.getString("Currency_"),
                                    cdsTmp.getDouble("BoxOriUP_") * cdsTmp.getDouble("Num1_")));
                        } else {
                            cdsTmp.setValue("OriAmount_", Utils.roundTo(cdsTmp.getDouble("Num_") * cdsTmp.getDouble("OriUP_"), -4));//原币金额 数量*单价
                            cdsTmp.setValue("BoxOriAmount_", Utils.roundTo(cdsTmp.getDouble("Num1_") * cdsTmp.getDouble("BoxOriUP_"), -4));//原币箱金额 箱数量*箱单价
                        }
                    }
                    cdsTmp.post();
                    toriAmount += cdsTmp.getDouble("OriAmount_");
                    tboxAmount += cdsTmp.getDouble("BoxOriAmount_");
                }
            } else {
                if (ds.locate("OrdNo_;OrdIt_", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"))) {
                    double num = cdsTmp.getDouble("SrcapNum_") + ds.getDouble("Num_");
                    if (tbNo.startsWith(TBType.OP.name())) {
                        if (cdsTmp.getDouble("Num_") != num) {
                            existOPToBA(tbNo);
                        }
                    }
                    cdsTmp.edit();
                    cdsTmp.setValue("OutNum_", ds.getDouble("Num_"));//领料实发
                    cdsTmp.setValue("Num_", num);//法定数量
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));//件数 法定数量/单位计量换算
                    cdsTmp.setValue("Amount_", cdsTmp.getDouble("OriUP_") * ds.getDouble("Num_"));//金额 单价*实发
                    cdsTmp.post();
                }
            }
        }
        if (tbNo.startsWith(TBType.AB.name())) {
            cdsTranH.edit();
            // 在没有启用折本含税与汇率的情况下本位币=原币
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);//本位币金额
                cdsTranH.setValue("TOriAmount_", toriAmount);//原币金额
            } else {
                cdsTranH.setValue("Amount_",
                        currencyRate.formatAmount(ih, cdsTranH.getString("Currency_"), toriAmount));// 本币金额
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(ih, currencyRate.getDefaultCurrency(ih),
                        (toriAmount * cdsTranH.getDouble("ExRate_"))));// 本位金额
            }
            cdsTranH.setValue("BoxAmount_", tboxAmount);//原币箱金额

            Double taxRate = cdsTranH.getDouble("TaxRate_");//税率
            String tax = Utils.formatFloat("0.##", (cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate));//税额
            cdsTranH.setValue("Tax_", tax);
            cdsTranH.post();
        }
    }

    /**
     * 复制拆箱数据
     */
    public DataSet copyProdayDetail(IHandle ih, DataRow headIn)
            throws DataValidateException, WorkingException {
        List<TAppODToTB_copyProdayDetailImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TAppODToTB_copyProdayDetailImpl.class);

        try (Transaction tx = new Transaction(ih)) {
            String uid = headIn.getString("UID_");
            DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));
            MysqlQuery query = new MysqlQuery(ih);
            query.add("select * from %s", "t_proday_detail");
            query.add("where CorpNo_='%s' and UID_='%s'", ih.getCorpNo(), uid);
            query.open();
            DataValidateException.stopRun("记录不存在，无法复制", query.eof());
            String tbNo = query.getString("TBNo_");
            String remark = "";//部门备注
            String manageNo = "";
            // 按单据类型读取单头并取当天最大箱号
            MysqlQuery dsH = new MysqlQuery(ih);
            MysqlQuery max = new MysqlQuery(ih);
            if (tbNo.startsWith(TBType.OP.name())) {
                dsH.add("select DeptCode_,Status_ from %s", "ProDayH");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
                dsH.openReadonly();
                if (dsH.getInt("Status_") == 1) {
                    throw new DataValidateException("报工单已生效，不允许复制，请重新进入此页面！");
                }
                if (!Utils.isEmpty(dsH.getString("DeptCode_"))) {
                    DeptEntity deptEntity = EntityQuery
                            .findOne(ih, DeptEntity.class, dsH.getString("DeptCode_"))
                            .orElseThrow(() -> new DataValidateException("部门代码不存在！"));
                    remark = deptEntity.getRemark_();//备注
                    int index = remark.indexOf("~");
                    if (index != -1) {
                        remark = remark.substring(0, index);
                    }
                }
                max.add("select BoxNo_ from %s", "t_proday_detail");
                max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", ih.getCorpNo(), new FastDate(), remark);
                max.add("order by BoxNo_ desc");
                max.setMaximum(1);
                max.open();
            } else {
                dsH.add("select ManageNo_,Status_ from %s", "TranA2H");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
                dsH.openReadonly();
                if (dsH.getInt("Status_") == 1) {
                    throw new DataValidateException("进货单已生效，不允许复制，请重新进入此页面！");
                }
                if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
                    manageNo = dsH.getString("ManageNo_");
                } else {
                    manageNo = new Datetime().format("yyMMdd");
                }
                max.add("select BoxNo_ from %s", "t_proday_detail");
                max.add("where CorpNo_='%s' and AppDate_ like '%s%%'", ih.getCorpNo(), new FastDate());
                max.add("order by BoxNo_ desc");
                max.setMaximum(1);
                max.open();
            }
            MysqlQuery cdsTmp = new MysqlQuery(ih);
            cdsTmp.add("select * from %s", "t_proday_detail");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
            cdsTmp.add("order by BoxNo_");
            cdsTmp.open();

            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            String no = "000";
            String date = new Datetime().format("yyMMdd");

            cdsTmp.append();
            cdsTmp.copyRecord(query.current(), new String[]{});

            String newBoxNo = no + lastNo;
            String lotNo = "";

            cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));

            if (tbNo.startsWith(TBType.AB.name())) {
                lotNo = manageNo + cdsTmp.getString("BoxNo_");
            } else {
                lotNo = remark + date + cdsTmp.getString("BoxNo_");
            }
            cdsTmp.setValue("LotNo_", lotNo);
            // 插件钩子入口
            pluginsList.forEach(item -> item.copyProdayDetail_attachProdayDetail(this, cdsTmp));
            // 通用处理区域
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.post();
            updateProdayB(ih, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 删除拆箱数据
     */
    public DataSet deleteProdayDetail(IHandle ih, DataRow headIn)
            throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(ih)) {
            String uid = headIn.getString("UID_");
            // 记录号不允许为空
            DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));
            MysqlQuery query = new MysqlQuery(ih);
            query.add("select * from %s", "t_proday_detail");
            query.add("where CorpNo_='%s' and UID_='%s'", ih.getCorpNo(), uid);
            query.open();
            // 记录不存在，无法删除
            DataValidateException.stopRun("记录不存在，无法删除", query.eof());

            String tbNo = query.getString("TBNo_");
            String table = tbNo.startsWith(TBType.AB.name()) ? "TranA2H" : "ProDayH";
            MysqlQuery mq = new MysqlQuery(ih);
            mq.add("select Status_ from %s", table);
            mq.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
            mq.openReadonly();
            if (!tbNo.startsWith(TBType.AB.name())) {
                DataValidateException.stopRun(String.format("报工单 %s 不存在！", tbNo), mq.eof());
                DataValidateException.stopRun(String.format("报工单 %s 已生效！,不允许删除数据", tbNo), mq.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format("报工单 %s 已作废！,不允许删除数据", tbNo), mq.getInt("Status_") == -1);
            } else {
                DataValidateException.stopRun(String.format("进货单 %s 不存在！", tbNo), mq.eof());
                DataValidateException.stopRun(String.format("进货单 %s 已生效！,不允许删除数据", tbNo), mq.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format("进货单 %s 已作废！,不允许删除数据", tbNo), mq.getInt("Status_") == -1);
            }
            query.delete();
            updateProdayB(ih, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 获取单据的拆箱明细（不含拒收）
     */
    public DataSet transferOrder(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataException {
        // 单据编号
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }
        MysqlQuery query = new MysqlQuery(this);
        query.add("select d.PartCode_,d.LotNo_,d.Num_,d.Reject_,p.Desc_,p.Spec_,p.Unit_");
        query.add("from %s d", "t_proday_detail");
        query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query.add("where d.CorpNo_='%s' and d.TBNo_='%s' and d.Reject_<>1",handle.getCorpNo(), tbNo);
        query.add("order by d.Reject_,d.PartCode_");
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * 获取拆箱数据信息
     */
    public DataSet getProdayDetailData(IHandle ih, DataRow headIn)
            throws DataValidateException, TBNoNotFindException, PartNotFindException, CusNotFindException {
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));
        MysqlQuery query = new MysqlQuery(ih);
        query.add("select d.TBNo_,d.PartCode_,d.OrdNo_,d.OrdIt_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.Worker_,");
        query.add("d.FAW_,d.JTS_,d.GrossWeight_,d.NetWeight_,d.EnDesc_,d.Remark_,d.RealityPartCode_");
        query.add("from %s d", "t_proday_detail");
        query.add("where d.CorpNo_='%s' and d.UID_='%s'", ih.getCorpNo(), uid);
        query.open();
        DataValidateException.stopRun("记录不存在，无法获取打印数据", query.eof());

        DataSet dataOut = new DataSet();

        String tbNo = query.getString("TBNo_");
        //如果编号为AB就获取进货单表
        String table = tbNo.startsWith(TBType.AB.name()) ? "TranA2H"
                : tbNo.startsWith(TBType.AO.name()) ? "TranC2H" : "ProDayH";
        MysqlQuery dsH = new MysqlQuery(ih);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", table, getCorpNo(), tbNo);
        dsH.openReadonly();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        MysqlQuery dsB = null;
        //单号以OP开头时查询报工单身
        if (tbNo.startsWith(TBType.OP.name())) {
            dsB = new MysqlQuery(ih);
            //StaffCodes_全部拼接代号
            dsB.add("select WPNo_,StaffCodes_ from %s", "ProDayB");
            dsB.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), tbNo, query.getString("PartCode_"));
            dsB.openReadonly();
            DataValidateException.stopRun("记录不存在，无法获取打印数据", dsB.eof());
            //获取部门名称
            BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(ih, DeptEntity.class);
            String deptName = deptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
            dataOut.head().setValue("DeptName_", deptName);
        }
        dataOut.head().setValue("TBNo_", tbNo);
        dataOut.head().setValue("TBDate_", dsH.getFastDate("TBDate_"));

        String partCode = query.getString("PartCode_");
        if (!Utils.isEmpty(query.getString("RealityPartCode_"))) {
            partCode = query.getString("RealityPartCode_");
        }
        String partCode1 = partCode;
        PartinfoEntity partinfoEntity = EntityQuery
                .findOne(ih, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode1));
        dataOut.append();
        dataOut.copyRecord(query.current(), new String[]{"LotNo_", "Num_", "RC_", "FK_", "FAW_", "JTS_", "Worker_", "GrossWeight_", "NetWeight_", "Remark_", "EnDesc_"});
        dataOut.setValue("PartCode_", partCode);
        dataOut.setValue("Desc_", partinfoEntity.getDesc_())
                .setValue("Spec_", partinfoEntity.getSpec_());
        dataOut.setValue("EnSpec_", partinfoEntity.getEnSpec_());
        dataOut.setValue("PRemark", partinfoEntity.getRemark_());
        dataOut.setValue("OldBarcode_", partinfoEntity.getOldBarcode_());
        //获取订单号
        String ordNo = query.getString("OrdNo_");
        //表单连接编号为AB就搜索PUR表不然就搜索ord表
        String ordTable = tbNo.startsWith(TBType.AB.name()) ? "PurH" : "OrdH";
        if (!tbNo.startsWith(TBType.AO.name())) {
            MysqlQuery dsOrdH = new MysqlQuery(ih);
            dsOrdH.add("select ManageNo_");
            if (ordTable.equals("OrdH")) {
                dsOrdH.add(",CusCode_");
            }
            dsOrdH.add("from %s where CorpNo_='%s' and TBNo_='%s'", ordTable, getCorpNo(), ordNo);
            dsOrdH.openReadonly();
            //ManageNo_管理号
            dataOut.setValue("ManageNo_", dsOrdH.eof() ? "" : dsOrdH.getString("ManageNo_"));
            //如果是订单号就获取客户编号
            if (ordTable.equals("OrdH")) {
                String cusCode = dsOrdH.getString("CusCode_");
                CusInfoEntity cusInfoEntity = EntityQuery
                        .findOne(ih, CusInfoEntity.class, cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode));
                dataOut.setValue("CusType_", cusInfoEntity.getCusType_());
            }
        }

        // 生成二维码链接
        String host = Original.external();
        dataOut.setValue("QrCode", String.format("%s/%s/lotNoInfo?lotNo=%s", host, ih.getCorpNo(), query.getString("LotNo_")));

        if (dsB != null) {
            dataOut.setValue("WPNo_", dsB.getString("WPNo_"));
            //StaffName_报工工人名称
            //StaffCodes_报工工人工号
            BatchCache<PhrEntity> findhrBatch = EntityQuery.findBatch(ih, PhrEntity.class);
            if (dsB.current().hasValue("StaffCodes_")
            ) {
                String staffCodes = dsB.getString("StaffCodes_");
                String[] arr = staffCodes.split(",");
                StringBuffer staffCodeName = new StringBuffer();
                for (String staffCode : arr) {
                    String staffName = findhrBatch.getOrDefault(PhrEntity::getName_, staffCode);
                    staffCodeName.append(staffName).append(",");

                }
                dataOut.setValue("StaffName_",
                        staffCodeName.deleteCharAt(staffCodeName.length() - 1).toString());
            } else {
                dataOut.setValue("StaffName_",
                        "");
            }
        }

        return dataOut.setState(1);
    }
}

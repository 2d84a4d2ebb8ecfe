package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.Tranc2bEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.u9.SearchU9Impl;

//领料单
@Description(value = "领料单")
@LastModified(main = "张三", name = "张三", date = "2024-04-24")
@Component
@Scope("prototype")
public class TAppTranBA extends CustomService {

    /**
     * 批量审核领料单
     *
     * @param dataIn 要审核的领料单号列表
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataValidateException.stopRun("没有可生效的领料单！", dataIn.eof());
        boolean result = false;
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery headData = new MysqlQuery(handle);
            MysqlQuery bodyData = new MysqlQuery(handle);

            //避免头表被多次查询，dataSet存放已经查询的tbNo号
            DataSet dataSet = new DataSet();
            String status = dataIn.head().getString("status");

            //循环审核
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                if (dataSet.locate("TBNo_", tbNo)) {
                    continue;
                }

                // 打开主档
                headData.clear();
                headData.add("select * from %s", "TranC2H");
                SqlWhere where = headData.addWhere();
                where.eq("CorpNo_", getCorpNo());
                where.eq("TBNo_", tbNo);
                where.build();
                headData.open();
                if (headData.eof())
                    throw new DataQueryException(tbNo);

                if (("222019".equals(handle.getCorpNo())
                        || "224023".equals(handle.getCorpNo()))) {
                    headData.edit();
                    headData.setValue("TBDate_", new FastDate()); //审核时记录审核日期
                    headData.post();
                }

                if (dataIn.head().hasValue("status") && "0".equals(status)) {
                    result = UpdateStatus0(headData, bodyData, tbNo);
                } else {
                    result = UpdateStatus1(headData, bodyData, tbNo);
                }
                dataSet.append();
                dataSet.setValue("TBNo_", tbNo);
            }

            // 提交事务
            tx.commit();
        }
        // 修改U9库存
        if (result) {
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent()) {
                dataIn.first();
                List<String> tbNos = dataIn.records().stream().map(m -> m.getString("TBNo_")).distinct().toList();
                for (String tbNo : tbNos) {
                    MysqlQuery headData = new MysqlQuery(handle);
                    MysqlQuery bodyData = new MysqlQuery(handle);
                    OpenTranDetail(headData, bodyData, tbNo, false);
                    pluginsOne.get().syncToU9BA(handle, tbNo, 1, bodyData);
                }

            }

        }
        return new DataSet().setState(1);
    }


    /**
     * 按子表拆单
     */
    public boolean splitBADetail() throws ServiceException, UserNotFindException, DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");

            EntityOne<Tranc2hEntity> entityH = EntityOne.open(this, Tranc2hEntity.class, tbNo).isEmptyThrow(() -> new DataQueryException("找不到单据编号：" + tbNo));
            EntityMany<Tranc2bEntity> entityB = EntityMany.open(this, Tranc2bEntity.class, tbNo);
            if (entityH.get().getStatus_() != 0) {
                throw new DataValidateException(String.format("领料单 %s 不是草稿状态，无法拆单！", tbNo));
            }

            DataSet newData = new DataSet();
            newData.head().copyValues(entityH.dataSet().current());

            // 拆分子表
            String newTBNo = getNewTBNo(tbNo);
            newData.head().setValue("TBNo_", newTBNo);
            newData.head().setValue("Remark_", newData.head().hasValue("Remark_") ? newData.head().getString("Remark_") : remark);

            List<Tranc2bEntity> list = new ArrayList<>();
            for (Tranc2bEntity item : entityB) {
                if (dataIn.locate("It_", item.getIt_())) {
                    DataRow dataRow = new DataRow().loadFromEntity(item);
                    dataRow.setValue("TBNo_", newTBNo);
                    // 拆分单据
                    double newNum = dataIn.getDouble("Num_");
                    double oldNum = item.getNum_();
                    double newNum1 = dataIn.getDouble("Num1_");
                    double oldNum1 = item.getNum1_();
                    if (newNum > oldNum) {
                        throw new DataQueryException("拆分数量必须小于原领料单数量");
                    }
                    newNum = oldNum - newNum;
                    newNum1 = oldNum1 - newNum1;
                    item.setNum_(newNum);
                    item.setNum1_(newNum1);
                    dataRow.setValue("Num_", dataIn.getDouble("Num_"));
                    dataRow.setValue("Num1_", dataIn.getDouble("Num1_"));
                    list.add(dataRow.asEntity(Tranc2bEntity.class));
                    entityB.post(item);
                }
            }
            entityB.insert(list);
            // 重新给子表 It_ 赋值
            EntityMany<Tranc2bEntity> entityNewB = EntityMany.open(this, Tranc2bEntity.class, newTBNo);
            entityNewB.forEach(item -> {
                if (item.findRecNo() != item.getIt_()) {
                    item.setIt_(item.findRecNo());
                    item.post();
                }
            });
            // 数量及金额
            double TNum = entityNewB.stream().mapToDouble(item -> item.getNum_()).sum();
            double TOriAmount = entityNewB.stream().mapToDouble(item -> item.getOriAmount_()).sum();
            newData.head().setValue("TNum_", TNum);
            newData.head().setValue("TOriAmount_", TOriAmount);
            // 添加主表
            TAppTranBA obj = (TAppTranBA) Application.getBean(this, TAppTranBA.class);
            obj.dataIn().head().copyValues(newData.head());
            obj.appendH();
            dataOut().head().setValue("TBNo_", newTBNo);
            // 提交事务
            tx.commit();
        }
        return true;
    }

    // 追加领料单主表
    public boolean appendH() {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String tb = headIn.getString("TB_");
        String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);

        EntityOne<Tranc2hEntity> loadOne = EntityOne.open(this, Tranc2hEntity.class, tbNo);
        loadOne.orElseInsert(item -> {
            item.setID_(Utils.newGuid());
            item.setCorpNo_(this.getCorpNo());
            item.setTB_(tb);
            item.setTBNo_(tbNo);
            item.setTBDate_(headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            item.setPayType_(headIn.getInt("PayType_"));
            item.setTOriAmount_(headIn.getDouble("TOriAmount_"));
            item.setTax_(headIn.getDouble("Tax_"));
            item.setDeptCode_(headIn.getString("DeptCode_"));
            item.setTNum_(headIn.getDouble("TNum_"));
            item.setManageNo_(headIn.getString("ManageNo_"));
            item.setSalesCode_(headIn.getString("SalesCode_"));
            item.setRemark_(headIn.getString("Remark_"));
            item.setCurrency_(headIn.getString("Currency_"));
            item.setExRate_(headIn.getDouble("ExRate_"));
            item.setStatus_(0);
            item.setFinal_(false);
            item.setUpdateUser_(this.getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setAppUser_(this.getUserCode());
            item.setAppDate_(new Datetime());
            item.setUpdateKey_(Utils.newGuid());
            item.setWHCode_(headIn.getString("WHCode_"));
            item.setCostCorpNo_(corpCode);
        });
        return true;
    }


    /**
     * 重新获取新的领料单号|旧单号-1 |
     */
    private String getNewTBNo(String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "TranC2H");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.like("TBNo_", tbNo.split("-")[0], SqlWhere.LinkOptionEnum.Right);
        where.build();
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof())
            throw new DataQueryException("找不到单据编号：" + tbNo);
        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1) {
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        }
        return tbNo + "-1";
    }

    public DataSet searchExportData(IHandle handle, DataRow headIn) {
        MysqlQuery cdsTmpH = new MysqlQuery(handle);
        cdsTmpH.add("select TBNo_,TBDate_,DeptCode_,RDCode_,ManageNo_,Remark_");
        cdsTmpH.add("from %s", "TranC2H");
        SqlWhere where = cdsTmpH.addWhere();
        where.eq("CorpNo_", getCorpNo());
        if (headIn.hasValue("DeptCode_")) {
            where.eq("DeptCode_", headIn.getString("DeptCode_")); //领料部门
        }
        if (headIn.hasValue("TB_")) {
            where.eq("TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("TBNo_")) {
            where.like("TBNo_", headIn.getString("TBNo_"), SqlWhere.LinkOptionEnum.All);            //条件模糊搜索
        }
        if (!ShowAllCus.isOn(handle)) {
            where.eq("AppUser_", handle.getUserCode());
        } else if (headIn.hasValue("AppUser_")) {
            where.eq("AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("UpdateUser_")) {
            where.eq("UpdateUser_", headIn.getString("UpdateUser_"));
        }
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else {
                where.gt("Status_", -1);
            }
        }
        if (headIn.hasValue("TBDate_From")) {
            where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("WHCode_")) {
            where.eq("WHCode_", headIn.getString("WHCode_"));
        }
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            String searchADay = new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString();
            where.gte("TBDate_", searchADay);
        }
        if (headIn.hasValue("ManageNo_")) {
            where.like("ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            cdsTmpH.setMaximum(headIn.getInt("MaxRecord_"));
        }
        cdsTmpH.add("order by TBNo_,TBDate_");
        cdsTmpH.openReadonly();

        Set<String> tbNos = cdsTmpH.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toSet());

        if (Utils.isEmpty(tbNos))
            return new DataSet().setOk();

        MysqlQuery query4 = new MysqlQuery(handle);
        query4.add("select TBNo_,It_,PartCode_,Desc_,OriUP_,Spec_,Unit_,Num_,OrdNo_,OrdIt_,Remark_ as BRemark_");
        query4.add("from %s", "TranC2B");
        where = query4.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        // 主表结果
        where.in("TBNo_", tbNos);
        // 从表结果
        if (headIn.hasValue("WKNo_")) {
            where.like("WKNo_", headIn.getString("WKNo_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query4.openReadonly();
        // 没有从表数据时不再拼接订单查询条件
        if (query4.eof())
            return query4.setOk();

        /*
            填充主表数据，字段：
            - TBDate_   领料日期
            - DeptCode_ 领料部门
            - RDCode_   收发类别
            - ManageNo_ 领料人员
            - Remark_   领料备注
        */
        query4.first();
        while (query4.fetch()) {
            if (cdsTmpH.locate("TBNo_", query4.getString("TBNo_"))) {
                query4.setValue("TBDate_", cdsTmpH.getString("TBDate_"));
                query4.setValue("DeptCode_", cdsTmpH.getString("DeptCode_"));
                query4.setValue("RDCode_", cdsTmpH.getString("RDCode_"));
                query4.setValue("ManageNo_", cdsTmpH.getString("ManageNo_"));
                query4.setValue("Remark_", cdsTmpH.getString("Remark_"));
            }
        }

        query4.setSort("TBNo_", "TBDate_"); //按单号、领料日期排序

        MysqlQuery ordQuery = new MysqlQuery(handle);
        ordQuery.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,h.ManageNo_ from %s h", "OrdH");
        ordQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ordQuery.add("where h.CorpNo_=%s and (", getCorpNo());
        query4.first();
        while (query4.fetch()) {
            if (query4.recNo() != 1) ordQuery.add("or");
            ordQuery.add("(b.TBNo_='%s' and b.It_='%s')", query4.getString("OrdNo_"), query4.getInt("OrdIt_"));
        }
        ordQuery.add(")").openReadonly();

        BatchCache<DeptEntity> deptCache = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<ReceiveDispatchEntity> rdCache = EntityQuery.findBatch(handle, ReceiveDispatchEntity.class);

        // 处理 query4 中每条数据
        boolean showInUP = ShowInUP.val(this) != TUserUPControl.upHide.ordinal();
        query4.first();
        while (query4.fetch()) {
            // 查询订单数据添加到查询结果中
            /*
                填充从表数据，字段：
                - OrdDesc_品名规格
                - OrdSpec_品名规格
                - OrdManageNo_责任人员
                - DeptCode_领料部门
                - RDCode_收发类别
            */
            if (ordQuery.locate("TBNo_;It_", query4.getString("OrdNo_"), query4.getString("OrdIt_"))) {
                query4.setValue("OrdDesc_", ordQuery.getString("Desc_"));
                query4.setValue("OrdSpec_", ordQuery.getString("Spec_"));
                query4.setValue("OrdManageNo_", ordQuery.getString("ManageNo_"));
            }
            String deptCode = query4.getString("DeptCode_");
            query4.setValue("DeptCode_", deptCache.getOrDefault(DeptEntity::getName_, deptCode));
            String rdCode = query4.getString("RDCode_");
            query4.setValue("RDCode_", rdCache.getOrDefault(ReceiveDispatchEntity::getName_, rdCode));

            if (!showInUP) {
                query4.setValue("OriUP_", 0);
            }
        }


        return query4.setOk();
    }

    //下载
    public interface TAppTranBA_downloadImpl extends PluginsImpl {
        void attachData(TAppTranBA service, DataSet dataSet);
    }

    //审核
    public interface TAppTranBA_UpdateStatus1Impl extends PluginsImpl {
        void UpdateStatus1_attachValidate(IHandle session, MysqlQuery tranC2H) throws DataException;
    }

    //查询
    public interface TAppTranBA_searchNumberImpl extends PluginsImpl {
        void searchNumber_attchTable(MysqlQuery dsH);

        void searchNumber_attachField(MysqlQuery dsH);

    }
}

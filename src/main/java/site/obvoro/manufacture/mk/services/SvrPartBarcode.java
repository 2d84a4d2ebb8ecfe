/*
 * Manages per-item anti-counterfeit codes, stored as partbarcode rows, for one line (TBNo_ plus
 * It_) of either an order body (OrdB) or a purchase body (PurB); TB_ equal to the TBType.MK name
 * selects the order tables. Listing methods read the lines, attach their codes and flag whether
 * codes exist and have been printed. createBarcode and importBarcode fill partbarcode up to the
 * quantity the line needs, getBarcodeData shapes rows for label printing, and printTimes counts
 * prints. On the scan side, checkBarcode and saveBarcode record scans in tranbarcode (and
 * sometimes partserialnumber), deleteTranBarcode reverses them, and deleteBarcode removes a line's
 * codes only while none of them is scanned. Every query is restricted to the current CorpNo_, and
 * text values pass through escapeText before being formatted into SQL.
 */
package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.ClassConfig;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Partbarcode;
import site.obvoro.mis.other.HistoryLevel;

@Description("一物一码相关")
@Component
@Scope("prototype")
public class SvrPartBarcode extends CustomService {
    /**
     * Shared by all instances; the only property read from it is diaoyou.site, and only when
     * search is asked to export.
     */
    private static final ClassConfig config = new ClassConfig(SvrPartBarcode.class, null);

    // 获取订单产品的防伪码数据
    public boolean search() throws DataValidateException, WorkingException {
        // TBNo_ and It_ are required; an empty value stops the call with a validation error before
        // any query runs.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(tbNo));
        String it = headIn.getString("It_");
        DataValidateException.stopRun("订序不允许为空！", "".equals(it));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo), escapeText(it));
        ds.open();
        // The order line is checked in a fixed order: it must exist, be final, have ToMK_ exactly
        // 1 and have MakeNum_ above zero, and the first failed check throws its own error.
        if (ds.eof())
            throw new WorkingException(String.format("订单 %s，订序 %s 不存在，请确认！", tbNo, it));
        if (!ds.getBoolean("Final_"))
            throw new WorkingException(String.format("订单 %s，订序 %s 还未生效，请先生效再执行此操作！", tbNo, it));
        if (ds.getInt("ToMK_") != 1)
            throw new WorkingException(String.format("订单 %s，订序 %s 还未进行排产，请先排产再执行此操作！", tbNo, it));
        if (ds.getDouble("MakeNum_") <= 0)
            throw new WorkingException(String.format("订单 %s，订序 %s 排产数量不允许小于或等于0，请确认！", tbNo, it));
        // The same query object is reused for the code list, so the order line read above is
        // discarded here.
        ds.clear();
        // The left join keeps every generated code even when it has never been scanned; in that
        // case Code and the scan fields OPNo_ and BCNo_ come back empty.
        ds.add("select pb.*,tb.Barcode_ as Code,tb.OPNo_,tb.BCNo_ from %s pb", "partbarcode");
        ds.add("left join %s tb on tb.CorpNo_='%s' and pb.CorpNo_=pb.CorpNo_ and pb.Barcode_=tb.Barcode_", "tranbarcode",
                this.getCorpNo());
        ds.add("where pb.CorpNo_='%s' and pb.TBNo_='%s' and pb.It_='%s'", this.getCorpNo(), escapeText(tbNo),
                escapeText(it));
        // An optional Barcode_ narrows the list to that one code.
        if (headIn.hasValue("Barcode_"))
            ds.add("and pb.Barcode_='%s'", escapeText(headIn.getString("Barcode_")));
        ds.open();
        this.dataOut().appendDataSet(ds);

        while (this.dataOut().fetch()) {
            // IsScan is true only when the joined tranbarcode row supplied a non-empty Code,
            // meaning the code has been scanned.
            this.dataOut().setValue("IsScan", !"".equals(this.dataOut().getString("Code")));
            // With the export flag, each row gets a verify URL built as site + "/" + CorpNo_ +
            // "/verify?c=" + Barcode_, so corp C1 and code AB12 give site/C1/verify?c=AB12. A
            // missing site property throws on the first row and ends the whole call.
            if (headIn.hasValue("export")) {
                String site = config.getProperty("diaoyou.site", null);
                if (Utils.isEmpty(site))
                    throw new WorkingException("获取钓友汇网址失败,请联系客服处理");
                String url = site + "/" + dataOut().getString("CorpNo_") + "/verify?c=" +
                        this.dataOut().getString("Barcode_");
                this.dataOut().setValue("Address_", url);
            }
        }

        // findIsPrint clears and reuses ds, which works only because its rows were already copied
        // into dataOut. A non-numeric It_ makes Integer.parseInt throw NumberFormatException here.
        this.dataOut().head().setValue("IsPrint", findIsPrint(ds, tbNo, Integer.parseInt(it)));
        return true;
    }

    // 获取订单数据
    public boolean searchOD() {
        // Lists final order lines with ToMK_ equal to 1 and MakeNum_ above zero, narrowed by
        // whichever optional filters the head carries.
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", this.getCorpNo());

        // TBDate_To is read only when TBDate_From is present, and both ends feed a single between
        // condition.
        if (headIn.hasValue("TBDate_From"))
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        builder.byField("b.ToMK_", 1);
        builder.byParam("b.MakeNum_>0");
        builder.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_"))
            builder.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SearchText_"))
            builder.byLink(new String[] { "b.Desc_", "b.Spec_", "b.Remark_" }, headIn.getString("SearchText_"));
        if (headIn.hasValue("ManageNo_"))
            builder.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        // The pb alias used here exists only because the join below is added under the same
        // Barcode_ condition, so the two checks must stay in step.
        if (headIn.hasValue("Barcode_")) {
            builder.byField("pb.Barcode_", headIn.getString("Barcode_"));
        }
        builder.add(
                "select h.TBNo_,h.ManageNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_,b.Remark_");
        builder.add("from %s h", "OrdH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        if (headIn.hasValue("Barcode_")) {
            builder.add(
                    "inner join %s pb on b.CorpNo_=pb.CorpNo_ and pb.TBNo_=b.TBNo_ and pb.It_=b.It_"
                    , "partbarcode"
            );
        }
        builder.setOrderText("order by h.TBNo_");
        MysqlQuery ds = builder.openReadonly();
        // A single helper query serves both per-row lookups. Each helper clears it first, so
        // results never carry over between rows, at the cost of two extra queries per listed line.
        MysqlQuery printQuery = new MysqlQuery(this);
        while (ds.fetch()) {
            // Each result row is appended to dataOut first, and IsCreate and IsPrint are then set
            // on that newly appended row.
            dataOut().append().copyRecord(ds.current(), new String[0]);
            dataOut().setValue("IsCreate", existsBarcode(printQuery, dataOut().getString("TBNo_"), dataOut().getInt("It_")));
            dataOut().setValue("IsPrint", findIsPrint(printQuery, dataOut().getString("TBNo_"), dataOut().getInt("It_")));
        }
        return true;
    }

    // 获取采购数据
    public boolean searchDA() {
        // Works like searchOD but over purchase tables (PurH/PurB), with no ToMK_ check and an
        // optional Finish_ filter.
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        builder.byField("h.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From"))
            builder.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // This filter tests the ordered Num_. The Num_ returned below is the remaining quantity,
        // so a fully received line can still be listed with a computed Num_ of zero or less.
        builder.byParam("b.Num_>0");
        builder.byField("h.Final_", true);
        if (headIn.hasValue("Finish_")) {
            builder.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        if (headIn.hasValue("TBNo_"))
            builder.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SearchText_"))
            builder.byLink(new String[] { "b.Desc_", "b.Spec_", "b.Remark_" }, headIn.getString("SearchText_"));
        if (headIn.hasValue("ManageNo_"))
            builder.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        if (headIn.hasValue("Barcode_")) {
            builder.byField("pb.Barcode_", headIn.getString("Barcode_"));
        }
        builder.add(
                "select h.TBNo_,h.ManageNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,(b.Num_-b.InNum_+b.RetNum_) as Num_,b.Remark_");
        builder.add("from %s h", "PurH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        if (headIn.hasValue("Barcode_")) {
            builder.add(
                    "inner join %s pb on b.CorpNo_=pb.CorpNo_ and pb.TBNo_=b.TBNo_ and pb.It_=b.It_"
                    , "partbarcode"
            );
        }
        builder.setOrderText("order by h.TBNo_");
        MysqlQuery ds = builder.openReadonly();
        MysqlQuery printQuery = new MysqlQuery(this);
        while (ds.fetch()) {
            dataOut().append().copyRecord(ds.current(), new String[0]);
            dataOut().setValue("IsCreate", existsBarcode(printQuery, dataOut().getString("TBNo_"), dataOut().getInt("It_")));
            dataOut().setValue("IsPrint", findIsPrint(printQuery, dataOut().getString("TBNo_"), dataOut().getInt("It_")));
        }
        return true;
    }

    // 查询采购单生成的数据
    public boolean searchDADetail() throws DataValidateException, WorkingException {
        // Purchase counterpart of search: the line must exist, be final and have Num_ above zero.
        // It does not check scheduling and never builds export URLs.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("采购单号不允许为空！", "".equals(tbNo));
        String it = headIn.getString("It_");
        DataValidateException.stopRun("采序不允许为空！", "".equals(it));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo), escapeText(it));
        ds.open();
        if (ds.eof())
            throw new WorkingException(String.format("采购单 %s，序 %s 不存在，请确认！", tbNo, it));
        if (!ds.getBoolean("Final_"))
            throw new WorkingException(String.format("采购单 %s，序 %s 还未生效，请先生效再执行此操作！", tbNo, it));
        if (ds.getDouble("Num_") <= 0)
            throw new WorkingException(String.format("采购单 %s，序 %s 数量不允许小于或等于0，请确认！", tbNo, it));
        ds.clear();
        // The join returns ABNo_ from the scan record instead of the OPNo_ and BCNo_ returned for
        // order lines.
        ds.add("select pb.*,tb.Barcode_ as Code,tb.ABNo_ from %s pb", "partbarcode");
        ds.add("left join %s tb on tb.CorpNo_='%s' and pb.CorpNo_=pb.CorpNo_ and pb.Barcode_=tb.Barcode_", "tranbarcode",
                this.getCorpNo());
        ds.add("where pb.CorpNo_='%s' and pb.TBNo_='%s' and pb.It_='%s'", this.getCorpNo(), escapeText(tbNo),
                escapeText(it));
        if (headIn.hasValue("Barcode_"))
            ds.add("and pb.Barcode_='%s'", escapeText(headIn.getString("Barcode_")));
        ds.open();
        this.dataOut().appendDataSet(ds);
        while (this.dataOut().fetch()) {
            // As in search, IsScan marks codes that already have a tranbarcode row.
            this.dataOut().setValue("IsScan", !"".equals(this.dataOut().getString("Code")));
        }
        // Same reuse of ds as in search; the print flag goes on the output head, not on each row.
        this.dataOut().head().setValue("IsPrint", findIsPrint(ds, tbNo, Integer.parseInt(it)));
        return true;
    }

    private boolean existsBarcode(MysqlQuery ds, String tbNo, int it) {
        // Because the caller passes in a shared query, clearing it first stops the previous
        // lookup's SQL from being appended to. The limit of one row suffices because only
        // existence matters.
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s", "partbarcode");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo), it);
        ds.openReadonly();
        return !ds.eof();
    }

    /**
     * Reads only the first partbarcode row of the line and sums its three print counters, for
     * example 0 + 2 + 0 = 2 gives true. That row can stand for the whole line because printTimes
     * updates every row of the line together. A line with no codes gives false.
     */
    private boolean findIsPrint(MysqlQuery ds, String tbNo, int it) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s", "partbarcode");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo), it);
        ds.openReadonly();
        if (ds.eof())
            return false;
        int num = ds.getInt("SmallPrintTimes_") + ds.getInt("BigPrintTimes_") + ds.getInt("SecurityPrintTimes_");
        return num > 0;
    }

    // 转义SQL字符串常量中的特殊字符
    private static String escapeText(String value) {
        // Null passes through unchanged. Otherwise backslashes and single quotes are doubled, so
        // O'B\1 becomes O''B\\1 inside a quoted SQL literal.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 生成相应数据防伪码数据
    public boolean createBarcode() throws DataValidateException, WorkingException {
        DataSet dataIn = this.dataIn();
        // Needs at least one body row. The head's TB_ picks OrdB or PurB for every row in the
        // batch.
        DataValidateException.stopRun("传入数据为空，无法生成序列号！", dataIn.eof());

        String tb = dataIn.head().getString("TB_");
        dataIn.first();
        // Every line is processed inside one transaction, and commit is reached only when no line
        // throws, so a failure on any line keeps the codes of earlier lines from being committed.
        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                MysqlQuery body = new MysqlQuery(this);
                body.add("select * from %s", tb.equals(TBType.MK.name()) ? "OrdB" : "PurB");
                body.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo),
                        escapeText(it));
                body.open();
                if (body.eof())
                    throw new WorkingException(String.format("订单 %s，订序 %s 不存在，请确认！", tbNo, it));
                // The target count is MakeNum_ for order lines and the remaining purchase quantity
                // Num_ - InNum_ + RetNum_ otherwise. Both use whole-number reads.
                int makeNum = tb.equals(TBType.MK.name()) ? body.getInt("MakeNum_")
                        : body.getInt("Num_") - body.getInt("InNum_") + body.getInt("RetNum_"); // 需生成的数量
                if (makeNum <= 0)
                    throw new WorkingException(String.format("单号 %s，序 %s 数量不允许小于或等于0，请确认！", tbNo, it));
                String partCode = body.getString("PartCode_");
                String desc = body.getString("Desc_");
                String spec = body.getString("Spec_");
                String unit = body.getString("Unit_");


                // 获取已存在序列号的个数
                MysqlQuery countQuery = new MysqlQuery(this);
                countQuery.add("select count(*) as Num_ from %s", "partbarcode");
                countQuery.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo),
                        escapeText(it));
                countQuery.open();

                // 指定客户补充防伪码数量
                if (CustomerList.langWangCsmCorpNos().contains(getCorpNo()))
                    // 重新计算防伪码总数量（额外补充5%的防伪码）
                    makeNum = Utils.ceil(makeNum * 1.05);

                int num = countQuery.getInt("Num_");
                // Only an exact match skips the line. When existing codes exceed the target,
                // makeNum - num is negative and the loop below adds nothing; for example, a target
                // of 11 with 4 existing adds 7.
                if (num == makeNum) // 防伪码数量一致，无需进行新增
                    continue;

                MysqlQuery barcodeQuery = new MysqlQuery(this);
                barcodeQuery.add("select * from %s where CorpNo_='%s'", "partbarcode", this.getCorpNo());
                // A maximum of zero loads no existing rows; the query is opened only so new rows
                // can be appended and posted to partbarcode.
                barcodeQuery.setMaximum(0);
                barcodeQuery.open();
                for (int i = 1; i <= makeNum - num; i++) {
                    // Each code is 10 random characters, upper-cased, and is posted one row at a
                    // time together with the line's part details and the current user and time.
                    String barcode = Utils.getStrRandom(10).toUpperCase();
                    barcodeQuery.append();
                    barcodeQuery.setValue("CorpNo_", this.getCorpNo());
                    barcodeQuery.setValue("TBNo_", tbNo);
                    barcodeQuery.setValue("It_", it);
                    barcodeQuery.setValue("Barcode_", barcode);
                    barcodeQuery.setValue("PartCode_", partCode);
                    barcodeQuery.setValue("Desc_", desc);
                    barcodeQuery.setValue("Spec_", spec);
                    barcodeQuery.setValue("Unit_", unit);

                    barcodeQuery.setValue("AppUser_", this.getUserCode());
                    barcodeQuery.setValue("AppDate_", new Datetime());
                    barcodeQuery.post();
                }
            }
            tx.commit();
        }
        return true;
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", message = "单号不能为空！"),
            @DataValidate(value = "It_", message = "单序不能为空！"),
            @DataValidate(value = "TB_", message = "单别不能为空！"),
            @DataValidate(value = "Barcode_", message = "防伪码不能为空！")
    })
    public DataSet importBarcode(IHandle handle, DataRow headIn) throws WorkingException {
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        String tb = headIn.getString("TB_");
        String barcode = headIn.getString("Barcode_");

        // The lock key is corp plus "TBNo-It", so imports for the same line run one at a time. If
        // the lock is not granted within the wait, the call returns a message data set instead of
        // throwing.
        try (Locker locker = new Locker(handle.getCorpNo(), String.join("-", tbNo, it))) {
            if (!locker.requestLock("导入商品序列号", 3000))
                return this.dataOut().setMessage("网络波动，导入超时，请重试！");
            // Queries here run on the passed handle, while the CorpNo_ condition still comes from
            // this service.
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", tb.equals(TBType.MK.name()) ? "OrdB" : "PurB");
            body.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo),
                    escapeText(it));
            body.open();
            if (body.eof())
                throw new WorkingException(String.format("订单 %s，订序 %s 不存在，请确认！", tbNo, it));
            // The target is computed the same way as in createBarcode, including the 5% increase
            // for the listed corps.
            int makeNum = tb.equals(TBType.MK.name()) ? body.getInt("MakeNum_")
                    : body.getInt("Num_") - body.getInt("InNum_") + body.getInt("RetNum_"); // 需生成的数量
            if (makeNum <= 0)
                throw new WorkingException(String.format("单号 %s，序 %s 数量不允许小于或等于0，请确认！", tbNo, it));

            // 获取已存在序列号的个数
            MysqlQuery countQuery = new MysqlQuery(handle);
            countQuery.add("select count(*) as Num_ from %s", "partbarcode");
            countQuery.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo),
                    escapeText(it));
            countQuery.open();

            // 指定客户补充防伪码数量
            if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo()))
                // 重新计算防伪码总数量（额外补充5%的防伪码）
                makeNum = Utils.ceil(makeNum * 1.05);

            int num = countQuery.getInt("Num_");
            // Only an exact match blocks the import, so a line that already has more codes than
            // its target still accepts more.
            if (num == makeNum) // 防伪码数量一致，不用进行导入
                return this.dataOut().setMessage("商品数已经和防伪码数量一致，导入失败！");

            // 读取商品信息
            String partCode = body.getString("PartCode_");
            String desc = body.getString("Desc_");
            String spec = body.getString("Spec_");
            String unit = body.getString("Unit_");

            // 判断是否防伪码已存在
            EntityOne<Partbarcode> one = EntityOne.open(handle, Partbarcode.class, barcode);
            if (one.isPresent())
                return this.dataOut().setMessage("防伪码已经存在，导入失败！");

            one.orElseInsert(item -> {
                item.setBarcode_(barcode);
                item.setTBNo_(tbNo);
                // It_ is parsed to an int here, so a non-numeric It_ fails with
                // NumberFormatException after the lock is taken; try-with-resources still closes
                // the locker.
                item.setIt_(Integer.parseInt(it));
                item.setPartCode_(partCode);
                item.setDesc_(desc);
                item.setSpec_(spec);
                item.setUnit_(unit);
            });

            // The entity's own data set is returned marked OK, with storage disabled on it.
            return one.dataSet().disableStorage().setOk();
        }
    }

    // 删除防伪码
    public boolean deleteBarcode() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        String it = headIn.getString("It_");
        DataValidateException.stopRun("序不允许为空！", "".equals(it));

        // 判断防伪码是否已扫描，如果已有扫码则无法进行删除
        MysqlQuery ds = new MysqlQuery(this);
        // A single tranbarcode row for the line is enough to refuse the delete, so a line with
        // even one scanned code keeps all of its codes.
        ds.setMaximum(1);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo), escapeText(it));
        ds.open();
        if (!ds.eof())
            throw new WorkingException(String.format("订单 %s，订序 %s 已进行扫描，不允许删除！", tbNo, it));

        MysqlQuery barcodeQuery = new MysqlQuery(this);
        barcodeQuery.add("select * from %s", "partbarcode");
        barcodeQuery.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(tbNo),
                escapeText(it));
        barcodeQuery.open();
        // Deletes every partbarcode row of the line one row at a time. The history entry that
        // follows is written even when the line had no codes.
        while (barcodeQuery.fetch()) {
            barcodeQuery.delete();
        }

        // 只要执行了就添加日志
        HistoryLevel.Year1.append(this,
                String.format("%s 删除了 %s-%s 的防伪码记录", this.getSession().getUserName(), tbNo, it));
        return true;
    }

    // 获取打印所需数据
    public boolean getBarcodeData() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(tbNo));
        String it = headIn.getString("It_");
        DataValidateException.stopRun("订序不允许为空！", "".equals(it));
        String tb = headIn.getString("TB_");
        // Any TB_ other than the MK name, including an empty one, selects the purchase body table.
        String table = tb.equals(TBType.MK.name()) ? "OrdB" : "PurB";

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pb.*,b.Remark_,pi.IDCode_,pi.ListUP_");
        ds.add("from %s pb", "partbarcode");
        // Both joins are inner joins, so a code whose line or whose part is missing from PartInfo
        // is left out of the print data.
        ds.add("inner join %s b on pb.CorpNo_=b.CorpNo_ and pb.TBNo_=b.TBNo_ and pb.It_=b.It_", table);
        ds.add("inner join %s pi on pb.CorpNo_=pi.CorpNo_ and pb.PartCode_=pi.Code_", "PartInfo");
        ds.add("where pb.CorpNo_='%s' and pb.TBNo_='%s' and pb.It_='%s'", this.getCorpNo(), escapeText(tbNo),
                escapeText(it));
        ds.openReadonly();
        this.dataOut().appendDataSet(ds);
        while (this.dataOut().fetch()) {
            // DescSpec is "Desc_,Spec_", or just Desc_ when Spec_ is empty.
            if (!"".equals(dataOut().getString("Spec_"))) {
                dataOut().setValue("DescSpec", dataOut().getString("Desc_") + "," + dataOut().getString("Spec_"));
            } else {
                dataOut().setValue("DescSpec", dataOut().getString("Desc_"));
            }
            // 小标签另外处理
            if ("small".equals(headIn.getString("Type"))) {
                // For small labels, a display width of 18 or less puts Remark_ on a new line and
                // clears DescLarge18. A wider text sets DescLarge18 and appends Remark_ after a
                // full-width space.
                if (count(dataOut().getString("DescSpec")) <= 18) {
                    dataOut().setValue("DescLarge18", false);
                    // 字数较少时备注另起一行
                    dataOut().setValue("DescSpec", dataOut().getString("DescSpec") + "\r\n"
                            + dataOut().getString("Remark_"));
                } else {
                    dataOut().setValue("DescLarge18", true);
                    dataOut().setValue("DescSpec", dataOut().getString("DescSpec") + "　"
                            + dataOut().getString("Remark_"));
                }
            } else {
                // For other label types, a line break and a full-width space are appended only
                // when Type is absent altogether and the width is 11 or less.
                if (count(dataOut().getString("DescSpec")) <= 11 && !headIn.hasValue("Type")) {
                    dataOut().setValue("DescSpec", dataOut().getString("DescSpec") + "\r\n" + "　");
                }
            }
            // BarcodeIt holds the row's record number in dataOut, numbering the labels in output
            // order.
            dataOut().setValue("BarcodeIt", dataOut().recNo());
        }
        return true;
    }

    // 计算string的显示长度
    private int count(String str) {
        // Estimates display width by weighting characters: CJK-block characters count 1, Latin
        // letters 0.6, and digits 0.5, or 0.6 when there are more than 20 digits. All other
        // characters, such as ASCII punctuation and spaces, count 0.
        int enCharacter = 0;
        int numberCharacter = 0;
        int chCharacter = 0;
        for (int i = 0; i < str.length(); i++) {
            char tmp = str.charAt(i);
            if (tmp >= 65 && tmp <= 90 || tmp >= 97 && tmp <= 122) {
                // 英文字符统计
                enCharacter++;
            } else if (tmp >= '0' && tmp <= '9') {
                // 数字字符统计
                numberCharacter++;
            } else if (isChinese(tmp)) {
                // 中文字符统计
                chCharacter++;
            }
        }
        double numberLength = (numberCharacter > 20) ? 0.6 : 0.5;
        // For example, "AB12中文" gives 2 × 0.6 + 2 × 0.5 + 2 = 4.2, which Utils.ceil turns into 5.
        return Utils.ceil(chCharacter + numberCharacter * numberLength + enCharacter * 0.6);
    }

    // 判断是否中文字符
    private boolean isChinese(char ch) {
        // Matches every character in these Unicode blocks, not only Han ideographs, so full-width
        // forms and general punctuation also count as width 1 in count.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }

    // 查询序列号对应的商品
    public boolean searchBarcode() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String barcode = headIn.getString("Barcode_");
        // Returns every partbarcode row with this code in the current corp, or fails with a
        // message when there is none.
        DataValidateException.stopRun("商品序列号不允许为空", "".equals(barcode));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "partbarcode");
        cdsTmp.add("where CorpNo_='%s' and Barcode_='%s' ", this.getCorpNo(), escapeText(barcode));
        cdsTmp.open();
        if (cdsTmp.eof())
            return this.fail(String.format("商品序列号 %s 不存在", barcode));
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 判断是否存在于tranbarcode表，存在代表已经扫描过了
    public boolean checkBarcode() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String barcode = headIn.getString("Barcode_");
        // Read-only check: the call fails when the code already has a tranbarcode row and succeeds
        // otherwise, without writing anything.
        DataValidateException.stopRun("商品序列号不允许为空", "".equals(barcode));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "tranbarcode");
        cdsTmp.add("where CorpNo_='%s' and Barcode_='%s' ", this.getCorpNo(), escapeText(barcode));
        cdsTmp.open();
        if (!cdsTmp.eof())
            return this.fail(String.format("不允许重复扫描序列号 %s", barcode));
        return true;
    }

    // 保存商品序列号
    public boolean saveBarcode() {
        DataRow headIn = this.dataIn().head();
        String barcode = headIn.getString("Barcode_");
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        String procCode = headIn.getString("ProcCode_");
        String opNo = headIn.getString("OPNo_");
        String abNo = headIn.getString("ABNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "tranbarcode");
        cdsTmp.add("where CorpNo_='%s' and Barcode_='%s' ", this.getCorpNo(), escapeText(barcode));
        cdsTmp.open();
        // Repeats the duplicate-scan check from checkBarcode before inserting, so a code already
        // in tranbarcode is never inserted twice through this path.
        if (!cdsTmp.eof())
            return this.fail(String.format("不允许重复扫描序列号 %s", barcode));
        cdsTmp.append();
        cdsTmp.setValue("CorpNo_", this.getCorpNo());
        cdsTmp.setValue("TBNo_", tbNo);
        cdsTmp.setValue("It_", it);
        cdsTmp.setValue("Barcode_", barcode);
        cdsTmp.setValue("ProcCode_", procCode);
        cdsTmp.setValue("OPNo_", opNo);
        cdsTmp.setValue("ABNo_", abNo);
        cdsTmp.setValue("AppUser_", this.getUserCode());
        cdsTmp.setValue("AppDate_", new Datetime());
        cdsTmp.post();

        // 有入库单号或指定帐套时，建立配件序列号数据
        if (!"".equals(abNo) || "204017".equals(this.getCorpNo())) {
            this.appendToPartSerial(tbNo, it, barcode);
        }

        return true;
    }

    // 新增配件序列号
    private void appendToPartSerial(String tbNo, int it, String barcode) {
        // Requires a partbarcode row matching line and code; without one nothing is written. The
        // serial row is inserted only when this part does not already have this serial, so
        // repeated scans add no duplicates.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partbarcode");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' and Barcode_='%s'",
                this.getCorpNo(), escapeText(tbNo), it, escapeText(barcode));
        ds.open();
        if (!ds.eof()) {
            String partCode = ds.getString("PartCode_");
            MysqlQuery serialQuery = new MysqlQuery(this);
            serialQuery.add("select * from %s", "partserialnumber");
            serialQuery.add("where CorpNo_='%s'", this.getCorpNo());
            serialQuery.add("and PartCode_='%s' and SerialNumber_='%s'", escapeText(partCode), escapeText(barcode));
            serialQuery.open();
            if (serialQuery.eof()) {
                serialQuery.append();
                serialQuery.setValue("CorpNo_", this.getCorpNo());
                serialQuery.setValue("PartCode_", partCode);
                serialQuery.setValue("SerialNumber_", barcode);
                serialQuery.setValue("InsertDate_", new FastDate());
                serialQuery.post();
            }
        }
    }

    // 商品序列号退回/删除
    public boolean deleteTranBarcode() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        // TBNo_ is required. Each optional field narrows the match, so leaving out Barcode_
        // deletes every scan recorded for the line.
        DataValidateException.stopRun("订单单号不允许为空！", !headIn.hasValue("TBNo_"));
        BuildQuery builder = new BuildQuery(this);
        builder.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Barcode_"))
            builder.byField("Barcode_", headIn.getString("Barcode_"));
        if (headIn.hasValue("TBNo_"))
            builder.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            builder.byField("It_", headIn.getInt("It_"));
        if (headIn.hasValue("ProcCode_"))
            builder.byField("ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("OPNo_"))
            builder.byField("OPNo_", headIn.getString("OPNo_"));
        if (headIn.hasValue("ABNo_"))
            builder.byField("ABNo_", headIn.getString("ABNo_"));
        builder.add("select * from %s ", "tranbarcode");
        DataSet ds = builder.open();
        // When nothing matches, the call throws before deleting anything.
        if (ds.eof())
            throw new WorkingException("当前序列号及制程与入库扫描不一致，不允许进行退回扫描！");
        while (ds.fetch()) {
            ds.delete();
        }
        // 退回配件序列号扫描，只当是配件序列号才退回
        if (headIn.hasValue("ABNo_") || "204017".equals(this.getCorpNo())) {
            BatchScript bs = new BatchScript(this);
            bs.add("delete from %s where CorpNo_='%s' and SerialNumber_='%s'",
                    "partserialnumber", this.getCorpNo(), escapeText(headIn.getString("Barcode_")));
            bs.exec();
        }
        return true;
    }

    // 更新打印次数
    public boolean printTimes() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        // Uses OrdNo_ and OrdIt_ as the line keys, not TBNo_ and It_ like the other methods.
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");
        String type = headIn.getString("Type_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partbarcode");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(ordNo),
                escapeText(ordIt));
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format("订单 %s 订序 %s 记录不存在，更新打印次数失败！", ordNo, ordIt));
        }
        // The update increments the chosen counter on every partbarcode row of the line at once.
        // Type_ "small" and "big" pick their counters, and any other value, including empty,
        // increments SecurityPrintTimes_. findIsPrint reads these counters.
        BatchScript batch = new BatchScript(this);
        batch.add("update %s set ", "partbarcode");
        if ("small".equals(type)) {
            batch.add("SmallPrintTimes_ = SmallPrintTimes_ + 1");
        } else if ("big".equals(type)) {
            batch.add("BigPrintTimes_ = BigPrintTimes_ + 1");
        } else {
            batch.add("SecurityPrintTimes_ = SecurityPrintTimes_ + 1");
        }
        batch.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeText(ordNo),
                escapeText(ordIt));
        batch.exec();
        return true;
    }
}

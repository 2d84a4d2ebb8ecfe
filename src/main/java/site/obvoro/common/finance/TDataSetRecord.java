/*
 * A subclass supplies five service names, and the methods run those services through LocalService
 * on the owner form. open loads a document into dataSet. append, modify and delete all send
 * dataSet through save, which replaces dataSet with the service's reply when that reply carries a
 * document. message and tbNo are shared state overwritten by each call, so getMessage reflects
 * only the latest call.
 */
package site.obvoro.common.finance;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

/**
 * 单据记录：在表单中读取（open，以子类给定的下载服务）一张单据的单头与单身到 dataSet，增加（append）、
 * 修改（modify）与删除单身（delete）时调用子类指定的服务；服务传回单据时结果回写 dataSet。
 */
public abstract class TDataSetRecord extends Handle implements AutoCloseable {
    /**
     * owner serves twice: it is the handle passed to Handle, and it is the form each LocalService
     * is built on.
     */
    protected final AbstractForm owner;
    protected String tbNo;
    protected LocalService svr1;
    public DataSet dataSet = new DataSet();
    private String message = "";

    public TDataSetRecord(AbstractForm owner) {
        super(owner);
        this.owner = owner;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    /** 读取单据：以下载服务载入整张单据（失败时为空，原因见 getMessage） */
    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        LocalService svr = new LocalService(owner, getDownloadService());
        // When exec fails, open records the message and throws a RuntimeException with the same
        // text, leaving dataSet unchanged.
        if (!svr.exec("TBNo_", tbNo)) {
            message = svr.message();
            throw new RuntimeException(svr.message());
        }
        // On success the whole dataSet is replaced by the service output, not merged into it.
        dataSet = svr.dataOut();
        message = svr.message();
        return dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public String getMessage() {
        return message;
    }

    /** 新增单据：以 dataSet 的单头与单身调用新增服务，成功后 dataSet 的单头含新单号 */
    public boolean append() {
        return save(getAppendService());
    }

    /** 保存单据：以 dataSet 的单头与单身调用修改服务，失败时 getMessage 给出原因 */
    public boolean modify() {
        return save(getModifyService());
    }

    /** 删除序号为 it 的单身，再以其余单身调用删除服务 */
    public boolean delete(String it) {
        // locate matches It_ against the given string and leaves the cursor on that row, so
        // dataSet.delete removes it before the rest is sent. For example, with rows 1, 2 and 3,
        // delete("2") sends rows 1 and 3.
        if (!dataSet.locate("It_", it)) {
            message = String.format("单身序号 %s 不存在！", it);
            return false;
        }
        dataSet.delete();
        return save(getDeleteService());
    }

    /**
     * 以 dataSet 调用服务；服务传回单据（单头含 TBNo_）时 dataSet 改为传回的单头与单身，否则保持送出的内容
     */
    private boolean save(String service) {
        LocalService svr = new LocalService(owner, service);
        // The head values are copied first and the body rows appended after, so the service sees
        // the same head and rows that dataSet holds.
        svr.dataIn().head().copyValues(dataSet.head());
        svr.dataIn().appendDataSet(dataSet);
        if (!svr.exec()) {
            message = svr.message();
            return false;
        }
        DataSet dataOut = svr.dataOut();
        // 服务返回了单据（单头含单号，或有单身）时以其为准；只返回结果时保留 dataSet
        if (dataOut.head().hasValue("TBNo_") || dataOut.size() > 0) {
            dataSet.clear();
            dataSet.head().copyValues(dataOut.head());
            dataSet.appendDataSet(dataOut);
            // tbNo changes only when the reply head has a TBNo_, so after append it holds the
            // number the service returned.
            if (dataSet.head().hasValue("TBNo_"))
                tbNo = dataSet.head().getString("TBNo_");
        }
        message = svr.message();
        return true;
    }

    @Override
    public void close() {
    }
}

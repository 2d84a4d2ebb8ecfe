/*
 * Copies and pastes documents through one memory-buffer entry per user. save writes the type and
 * number, and load reads them back as a CredentialTicket. copyTicket passes the stored source and
 * a target document to a service that performs the paste.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;

/**
 * 单据凭证的复制与粘贴：复制的单据记在用户的内存缓存（ticket）中
 */
public class TicketFactory {

    public static CredentialTicket create(String tb) {
        return new CredentialTicket(tb);
    }

    /** 复制单据到内存 */
    public static void save(IHandle handle, String tb, String tbNo) {
        // The buffer key is the user code plus ticket, so each user holds at most one copied
        // document and a new copy replaces the previous one.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "ticket")) {
            buff.setValue("TB_", tb);
            buff.setValue("TBNo_", tbNo);
        }
    }

    /** 内存中的单据，没有时为 null */
    public static CredentialTicket load(IHandle handle) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "ticket")) {
            String tbNo = buff.getString("TBNo_");
            // An empty number means nothing has been copied.
            if ("".equals(tbNo))
                return null;
            CredentialTicket ticket = create(buff.getString("TB_"));
            ticket.setTBNo(tbNo);
            return ticket;
        }
    }

    /** 把内存中的单据粘贴到单别 tb 的单据 tbNo，由服务 service 完成 */
    public static void copyTicket(IHandle handle, String corpNo, String service, String tb, String tbNo)
            throws WorkingException {
        CredentialTicket ticket = load(handle);
        if (ticket == null)
            throw new WorkingException("内存中没有复制的单据，无法粘贴！");
        LocalService svr = new LocalService(handle, service);
        // The service receives srcTB and srcTBNo from memory and targetTB and targetTBNo from the
        // caller; a failed run is rethrown with its message.
        svr.dataIn().head().setValue("srcTB", ticket.getTB()).setValue("srcTBNo", ticket.getTBNo())
                .setValue("targetTB", tb).setValue("targetTBNo", tbNo);
        if (!svr.exec())
            throw new WorkingException(svr.message());
    }
}

package site.obvoro.common.print;

import cn.cerc.db.core.IHandle;

import java.io.OutputStream;

/**
 * 单据打印类（FrmSendPrint 按类名 printClassName 找到它）：将单据写成 PDF
 */
public interface PrintReport {

    /**
     * Write the whole PDF to out. FrmSendPrint has already set the PDF headers and writes nothing
     * after this.
     */
    void output(IHandle handle, String tbNo, OutputStream out) throws Exception;
}

/*
 * Resolves a scanned code to its stored payload. An empty code is rejected, QRCode is read by
 * code_ alone, and one row holding data_ is returned.
 */
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 二维码（QRCode：码值 code_ 与其原生参数 data_，JSON 文字）：扫码时取回原生参数，不检查码的用途
 */
@Component
public class SvrQRCode implements IService {

    public DataSet scanCodeNoJudgment(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("code_");
        DataValidateException.stopRun("二维码不允许为空！", "".equals(code));
        DataSet ds = ParamQuery.open(handle, "select data_ from QRCode where code_=?", code);
        // An unknown code ends here with a message naming it.
        DataValidateException.stopRun(String.format("二维码 %s 不存在！", code), ds.eof());
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("data_", ds.getString("data_"));
        // The result holds only data_, in one row, with state 1.
        return dataOut.setState(1);
    }
}

package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 生产工序（制程 BOMProcess）
 */
@Component
public class SvrWorkStep implements IService {

    /** 帐套的全部制程：Code_、Name_，按代码排列 */
    public DataSet getProcess(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ParamQuery.open(handle, "select Code_,Name_ from BOMProcess where CorpNo_=? order by Code_",
                handle.getCorpNo()));
        return dataOut.setOk();
    }
}

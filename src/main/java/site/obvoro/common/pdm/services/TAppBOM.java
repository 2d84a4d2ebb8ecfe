package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 产品资料：制程
 */
@Component
public class TAppBOM implements IService {

    /** 制程资料（BOMProcess），可按停用否（Disable_）与查询条件（代码、名称）过滤 */
    public DataSet SearchBOMProcess(IHandle handle, DataRow headIn) {
        StringBuilder sql = new StringBuilder("select It_,Code_,Name_,ProcUP_,MakeUP_,Remark_,Disable_ from BOMProcess where CorpNo_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        if (headIn.hasValue("Disable_")) {
            sql.append(" and Disable_=?");
            params.add(headIn.getBoolean("Disable_"));
        }
        if (headIn.hasValue("SearchText_")) {
            sql.append(" and (Code_ like ? or Name_ like ?)");
            params.add("%" + headIn.getString("SearchText_") + "%");
            params.add("%" + headIn.getString("SearchText_") + "%");
        }
        sql.append(" order by It_,Code_");
        DataSet dataOut = ParamQuery.open(handle, sql.toString(), params.toArray());
        return dataOut.setOk();
    }
}

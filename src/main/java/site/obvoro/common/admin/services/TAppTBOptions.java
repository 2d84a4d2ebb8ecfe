package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 单别参数
 */
@Component
public class TAppTBOptions implements IService {

    /**
     * 单别（tb）是否启用签核：帐套参数 WorkFlow_单别（options 表），默认关闭。
     * 签核流程由另一程序提供，本程序未配置任何流程，故不应开启。
     */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        String value = OptionReader.corp(handle, WorkFlow.class, "");
        dataOut.head().setValue("WorkFlowEnabled_", ("," + value + ",").contains("," + headIn.getString("tb") + ","));
        return dataOut.setOk();
    }

    /** 帐套参数：启用签核的单别，以逗号分隔 */
    public static class WorkFlow {
    }
}

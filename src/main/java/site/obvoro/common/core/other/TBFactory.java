/*
 * Finds a document type's store bean by name; for example, type AB resolves to TranABStore, and a
 * missing bean raises a RuntimeException. The cast is unchecked, so a wrong target type fails
 * where the caller assigns the result.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import site.obvoro.common.core.TBType;

/**
 * 按单别取单据存取对象：单别 XX 的对象为 TranXXStore
 */
public class TBFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, TBType tb) {
        Object bean = Application.getBean(handle, "Tran" + tb.name() + "Store");
        if (bean == null)
            throw new RuntimeException("不支持的单别：" + tb.name());
        return (T) bean;
    }
}

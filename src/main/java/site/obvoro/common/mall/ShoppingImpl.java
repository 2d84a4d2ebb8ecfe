package site.obvoro.common.mall;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;

/**
 * 购物车：记录用户当前可加入商品的草稿单据及其笔数
 */
@Component
@Scope("prototype")
public class ShoppingImpl extends Handle {

    private MemoryBuffer buffer() {
        return new MemoryBuffer(BufferType.getUserForm, getUserCode(), ShoppingImpl.class.getSimpleName());
    }

    public void write(TBType tb, String tbNo, int num) {
        try (MemoryBuffer buff = buffer()) {
            buff.setValue(tb.name() + "." + tbNo, num);
        }
    }

    public void delete(TBType tb, String tbNo) {
        try (MemoryBuffer buff = buffer()) {
            buff.record().delete(tb.name() + "." + tbNo);
        }
    }

    /** 用户最近加入商品的该单别草稿单据（没有时单号为空） */
    public ShoppingRecord read(TBType tb) {
        ShoppingRecord record = new ShoppingRecord();
        try (MemoryBuffer buff = buffer()) {
            for (String key : buff.record().fields().names())
                if (key.startsWith(tb.name() + "."))
                    record.tbNo = key.substring(tb.name().length() + 1);
        }
        return record;
    }

    public static class ShoppingRecord {
        private String tbNo = "";

        public String getTbNo() {
            return tbNo;
        }
    }
}

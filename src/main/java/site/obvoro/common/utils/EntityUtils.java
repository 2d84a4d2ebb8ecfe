package site.obvoro.common.utils;

import cn.cerc.mis.core.DataValidateException;

import javax.persistence.Column;

/**
 * 实体的辅助检查
 */
public class EntityUtils {

    /** 栏位内容的长度超过实体定义的长度时报错 */
    public static void validateEntityFieldLength(Class<?> clazz, String field, int length) throws DataValidateException {
        try {
            Column column = clazz.getDeclaredField(field).getAnnotation(Column.class);
            if (column != null && length > column.length())
                throw new DataValidateException(String.format("%s 的长度不能超过 %d 个字", column.name(), column.length()));
        } catch (NoSuchFieldException e) {
            throw new DataValidateException(String.format("%s 没有栏位 %s", clazz.getSimpleName(), field));
        }
    }
}

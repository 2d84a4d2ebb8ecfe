package site.obvoro.common.utils;

import cn.cerc.mis.core.DataValidateException;

import java.util.Optional;

import javax.persistence.Column;

/**
 * 实体栏位的工具
 */
public class EntityUtils {

    /** 栏位 @Column 的长度，未设置时为空 */
    public static Optional<Integer> getEntityFieldLength(Class<?> clazz, String field) {
        try {
            Column column = clazz.getDeclaredField(field).getAnnotation(Column.class);
            return column == null ? Optional.empty() : Optional.of(column.length());
        } catch (NoSuchFieldException e) {
            return Optional.empty();
        }
    }

    /** 内容长度超出栏位长度时报错 */
    public static void validateEntityFieldLength(Class<?> clazz, String field, int length) throws DataValidateException {
        Optional<Integer> max = getEntityFieldLength(clazz, field);
        if (max.isPresent() && length > max.get())
            throw new DataValidateException(String.format("%s 的长度不允许超过 %d 个字符", field, max.get()));
    }
}

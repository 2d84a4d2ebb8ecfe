/*
 * Reflection helpers that read the JPA @Column annotation on a field declared directly in the
 * given class. They either look up the column's length or reject a value longer than it.
 */
package site.obvoro.common.utils;

import cn.cerc.mis.core.DataValidateException;

import java.util.Optional;

import javax.persistence.Column;

/**
 * 实体栏位的工具（辅助检查）
 */
public class EntityUtils {

    /** 栏位 @Column 的长度，未设置时为空 */
    public static Optional<Integer> getEntityFieldLength(Class<?> clazz, String field) {
        try {
            // getDeclaredField sees only fields declared in clazz itself, not inherited ones, so
            // an inherited field counts as missing.
            Column column = clazz.getDeclaredField(field).getAnnotation(Column.class);
            return column == null ? Optional.empty() : Optional.of(column.length());
        } catch (NoSuchFieldException e) {
            return Optional.empty();
        }
    }

    /** 栏位内容的长度超过实体定义的长度时报错（以栏位的名称，未命名时以栏位代码）；实体没有此栏位时报错 */
    public static void validateEntityFieldLength(Class<?> clazz, String field, int length) throws DataValidateException {
        try {
            Column column = clazz.getDeclaredField(field).getAnnotation(Column.class);
            // A length equal to the limit passes, and a field without @Column is never checked.
            // Example: limit 10 with length 11 raises the error, naming the column's name if one
            // is set and otherwise the field.
            if (column != null && length > column.length())
                throw new DataValidateException(String.format("%s 的长度不允许超过 %d 个字符",
                        column.name().isEmpty() ? field : column.name(), column.length()));
        } catch (NoSuchFieldException e) {
            throw new DataValidateException(String.format("%s 没有栏位 %s", clazz.getSimpleName(), field));
        }
    }
}

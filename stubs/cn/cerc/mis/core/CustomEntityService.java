// Stand-in for the framework's CustomEntityService, written from this module's calls: a service
// (called by its class name) whose head is read into the entity of its first type parameter; a
// field whose @Column is not nullable must hold a value, else the call fails with "<name>不允许为空".
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityHelper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;

public abstract class CustomEntityService<HeadIn extends CustomEntity, BodyIn extends CustomEntity, HeadOut extends CustomEntity, BodyOut extends CustomEntity>
        implements IService {

    protected abstract DataSet process(IHandle handle, HeadIn headIn, List<BodyIn> bodyIn)
            throws ServiceException, DataException;

    @SuppressWarnings("unchecked")
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        Type[] types = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        Class<HeadIn> headClass = (Class<HeadIn>) types[0];
        for (Field field : headClass.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null && !column.nullable() && !dataIn.head().hasValue(field.getName()))
                throw new DataValidateException(column.name() + "不允许为空");
        }
        HeadIn headIn = new EntityHelper<>(headClass).toEntity(dataIn.head());
        List<BodyIn> bodyIn = new ArrayList<>();
        Class<?> bodyClass = (Class<?>) types[1];
        if (!java.lang.reflect.Modifier.isAbstract(bodyClass.getModifiers())) {
            EntityHelper<BodyIn> helper = new EntityHelper<>((Class<BodyIn>) bodyClass);
            for (cn.cerc.db.core.DataRow row : dataIn)
                bodyIn.add(helper.toEntity(row));
        }
        return process(handle, headIn, bodyIn);
    }
}

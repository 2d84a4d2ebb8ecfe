// Stand-in for the framework's DataValidate, written from this module's calls: a service method's
// required field of the head it receives; the call fails with the message (or "name 不允许为空")
// when the field is empty.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(DataValidates.class)
public @interface DataValidate {
    String value();

    String name() default "";

    String message() default "";
}

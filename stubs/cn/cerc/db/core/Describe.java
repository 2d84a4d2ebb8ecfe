// Stand-in for the framework's Describe, written from this module's calls: a remark on a field.
package cn.cerc.db.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Describe {
    String name() default "";

    String remark() default "";

    String def() default "";
}

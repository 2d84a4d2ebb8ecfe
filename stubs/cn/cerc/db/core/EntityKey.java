// Stand-in for the framework's EntityKey, written from this module's calls: the key fields of an
// entity's table; with corpNo, the first one is the session's corp and callers pass the rest.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {
    String[] fields();

    boolean corpNo() default false;
}

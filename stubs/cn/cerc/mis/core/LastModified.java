// Stand-in for the framework's LastModified, written from this module's calls: who last changed a
// class, and when.
package cn.cerc.mis.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LastModified {
    String name();

    String date();

    /** The main author, where the class names one. */
    String main() default "";
}

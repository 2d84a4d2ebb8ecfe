// Stand-in for the framework's Webform, written from this module's calls: marks a screen with its
// module, title and menu group; a screen so marked is a form of the program (a Spring component, as
// FrmWareDeptInfo, marked with it alone, is served).
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Component
public @interface Webform {
    String module();

    String name();

    MenuGroupEnum group() default MenuGroupEnum.日常操作;
}

// Stand-in for the framework's Submenu, written from this module's calls: a form method shown as a
// sub-menu of its screen (its order, caption and parent). The menu is not rebuilt; the methods are
// served at /forms/<Form>.<method>.
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Submenu {
    int order();

    String subname();

    String parent();
}

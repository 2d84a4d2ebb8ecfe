// Stand-in for the framework's Permission, written from this module's calls: the permission code a
// screen or method asks for. Sign-in is not rebuilt: the signed-in user is granted every code.
package cn.cerc.mis.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String value();
}

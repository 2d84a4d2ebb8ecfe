// Stand-in for the framework's SqlServer, written from this module's calls: the database kind of
// an entity (MariaDB here).
package cn.cerc.db.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SqlServer {
    SqlServerType type();
}

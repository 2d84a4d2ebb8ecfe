// Stand-in for the framework's SqlServerType, written from this module's calls.
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql
}

// Stand-in for the framework's SqlQuery, written from this module's calls: a data set loaded by an
// SQL command (MysqlQuery is one); its records are read and moved through as a DataSet's.
package cn.cerc.db.core;

public class SqlQuery extends DataSet {
}

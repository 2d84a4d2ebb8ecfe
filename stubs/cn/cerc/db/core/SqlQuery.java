// Stand-in for the framework's SqlQuery, written from this module's calls: the data set of a query
// (MysqlQuery is one).
package cn.cerc.db.core;

public class SqlQuery extends DataSet {
}

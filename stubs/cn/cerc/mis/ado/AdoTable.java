// Stand-in for the framework's AdoTable, written from this module's calls: the base of an entity
// whose table the framework can create; here the table is in schema.sql.
package cn.cerc.mis.ado;

public abstract class AdoTable extends CustomEntity {
}

// Stand-in for the framework's AdoTable, written from this module's calls: the base of an entity of
// one table record (as CustomEntity).
package cn.cerc.mis.ado;

public abstract class AdoTable extends CustomEntity {
}

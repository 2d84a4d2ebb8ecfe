// Stand-in for the framework's AdoTable, written from this module's calls: the base of an entity
// whose table is kept by the framework; the same hooks as CustomEntity.
package cn.cerc.mis.ado;

public abstract class AdoTable extends CustomEntity {
}

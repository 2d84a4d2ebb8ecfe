// Stand-in for the framework's EmptyEntity, written from this module's calls: the entity of a
// service's part that carries no fields.
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}

// Stand-in for the host framework (kd.bos): the named type of a data entity.
package kd.bos.dataentity.metadata;

/**
 * A data entity type, known by its name (the entity id).
 */
public interface IDataEntityType {

    String getName();
}

// Stand-in for the host framework (kd.bos): entity types by id, from metadata/<id>.json.
package kd.bos.entity;

import standin.Metadata;

/**
 * Entity types built from the metadata (see {@link Metadata}).
 */
public class EntityMetadataCache {

    /**
     * The main entity type of {@code id}; IllegalArgumentException when there is no metadata.
     */
    public static MainEntityType getDataEntityType(String id) {
        MainEntityType type = Metadata.entity(id);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + id);
        }
        return type;
    }
}

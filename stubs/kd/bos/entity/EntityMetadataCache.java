// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: the entity types the host declares.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.get(name);
    }

    public static <T extends MainEntityType> T register(T type) {
        TYPES.put(type.getName(), type);
        return type;
    }
}

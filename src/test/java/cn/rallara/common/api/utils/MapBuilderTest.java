/*
 * Checks that MapBuilder starts from a given map, chains put and remove, builds a snapshot that
 * later puts do not change, and rejects a null key.
 */
package cn.rallara.common.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MapBuilderTest {

    @Test
    void buildsACopyOfItsEntries() {
        var builder = MapBuilder.of(Map.of("a", 1, "b", 2)).put("c", 3).remove("a", "b");
        Map<?, ?> built = builder.build();
        builder.put("d", 4);
        assertEquals(Map.of("c", 3), built);
        assertThrows(NullPointerException.class, () -> MapBuilder.newBuilder().put(null, 1));
    }
}

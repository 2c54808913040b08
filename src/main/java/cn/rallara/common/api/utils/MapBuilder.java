/*
 * Collects entries in a HashMap through chained put, putAll and remove calls; build copies them
 * into a new LinkedHashMap, so the builder stays usable and each built map is independent of it.
 */
package cn.rallara.common.api.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class MapBuilder<K, V> {

  private Map<K, V> values = new HashMap<>();

  private MapBuilder() {

  }

  public static <K, V> MapBuilder of(Map<K, V> map) {
    return new MapBuilder<K, V>().putAll(map);
  }

  public static MapBuilder newBuilder() {
    return new MapBuilder();
  }

  public MapBuilder put(K key, V value) {
    // Null keys are rejected; null values are kept.
    Objects.requireNonNull(key);

    this.values.put(key, value);
    return this;
  }

  public MapBuilder putAll(Map<K, V> map) {
    Objects.requireNonNull(map);

    this.values.putAll(map);
    return this;
  }

  public MapBuilder remove(K... keys) {
    for (K key : keys) {
      this.values.remove(key);
    }
    return this;
  }


  public Map<K, V> build() {
    // The copy keeps the HashMap's iteration order, not the order of the put calls.
    return new LinkedHashMap<>(this.values);
  }
}

/*
 * A map entry for one key of a MemoryCompactIntObjectHashMap. It keeps only the key and the owning
 * map, so getValue and setValue read and write the owner's current mapping rather than a snapshot
 * taken when the entry was made.
 */
package com.welmerix.rubix.mcds;

import java.util.Map;
import java.util.Objects;

@SuppressWarnings("unchecked")
class IntObjectEntry implements Map.Entry {

        Integer key;
        final MemoryCompactIntObjectHashMap owner;

        public IntObjectEntry(MemoryCompactIntObjectHashMap map, Integer key) {
            this.owner = map;
            this.key = key;
        }

        public Integer getKey() {
            return key;
        }

        public Object getValue() {
            // Each call reads the owner's backing map, so the value seen is whatever the key maps
            // to now.
            return owner.tIntObjectMap.get(key);
        }

        public Object setValue(Object value) {
            return owner.tIntObjectMap.put(key,value);
        }

        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry e = (Map.Entry) o;
            return Objects.equals(key, e.getKey()) && Objects.equals(getValue(), e.getValue());
        }

        public int hashCode() {
            // Follows the Map.Entry hash rule (key hash XOR value hash), so it matches entries
            // from other Map implementations.
            return Objects.hashCode(key) ^ Objects.hashCode(getValue());
        }
    }

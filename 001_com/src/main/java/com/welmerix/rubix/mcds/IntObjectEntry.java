package com.welmerix.rubix.mcds;

import java.util.Map;

/**
 * Entry that keeps only its key and sends every value read or write to the owner's Trove map.
 */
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
            return owner.tIntObjectMap.get(key);
        }

        public Object setValue(Object value) {
            return owner.tIntObjectMap.put(key,value);
        }
    }

// Stand-in for the torsavel cast SDK (a vendor SDK, not served): named values that SDK parts
// publish and read.
package com.torsavel.mobile.sdk;

import java.util.HashMap;
import java.util.Map;

public class TFFLiveDataBus {
    private static final TFFLiveDataBus instance = new TFFLiveDataBus();
    private final Map<String, Value<?>> values = new HashMap<>();

    public static TFFLiveDataBus getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Value<T> with(String key, Class<T> type) {
        return (Value<T>) values.computeIfAbsent(key, k -> new Value<T>());
    }

    public static class Value<T> {
        private volatile T value;

        public void setValue(T newValue) {
            value = newValue;
        }
    }
}

/*
 * Provides one process-wide Jackson ObjectMapper, built on the first request and configured to
 * write properties in alphabetical order. The private constructor leaves getInstance as the only
 * way to obtain it.
 */
package com.tordera.diabetesconnect.android.communication;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperFactory {
    private static ObjectMapper instance;

    public static synchronized ObjectMapper getInstance() {
        // Lazy creation is synchronized; only one configured mapper is built and shared.
        if (instance == null) {
            instance = new ObjectMapper();
            init(instance);
        }
        return instance;
    }

    private ObjectMapperFactory() {

    }

    private static void init(ObjectMapper objectMapper) {
        // Serialized objects list their properties sorted by name, e.g. a before b.
        objectMapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
    }
}

// Stands in for the cloud client library's struct serializer (cloud client core); writes JSON through Gson.
package com.bosch.myspin.keyboardlib;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.nio.charset.StandardCharsets;

/**
 * Writes request structs as UTF-8 JSON, one member per field.
 */
public final class StructSerializer {

    private static final Gson GSON = new Gson();

    private StructSerializer() {
    }

    public static byte[] serialize(ThriftStruct<?, ?> struct) throws ThriftException {
        try {
            return GSON.toJson(struct).getBytes(StandardCharsets.UTF_8);
        } catch (JsonIOException e) {
            throw new ThriftException("Couldn't serialize " + struct.getClass().getSimpleName(), e);
        }
    }
}

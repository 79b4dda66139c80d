package com.drasatia.common.util;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

/**
 * A map of names to values that is read from and written as a JSON object.
 * <p>
 * Values are strings, numbers, booleans, <code>null</code>, nested {@link JSONMap}s and
 * {@link JSONList}s. Entries keep the order they were put in, and {@link #toString()} gives the
 * map as compact JSON text, so <code>new JSONMap(map.toString())</code> equals <code>map</code>.
 */
public class JSONMap extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * Creates an empty map.
     */
    public JSONMap() {
        super();
    }

    /**
     * Parses a JSON object. A <code>null</code> or blank text gives an empty map.
     *
     * @param pJSON the JSON text of an object
     * @throws IllegalArgumentException if the text is not one JSON object
     */
    public JSONMap(final String pJSON) {
        super();
        if (StringUtils.isBlank(pJSON)) {
            return;
        }
        try {
            JsonParser parser = JSON_FACTORY.createParser(pJSON);
            try {
                if (parser.nextToken() != JsonToken.START_OBJECT) {
                    throw new IllegalArgumentException("Not a JSON object: " + StringUtils.abbreviate(pJSON, 100));
                }
                readObject(parser, this);
                if (parser.nextToken() != null) {
                    throw new IllegalArgumentException("Trailing text after the JSON object: "
                                                       + StringUtils.abbreviate(pJSON, 100));
                }
            } finally {
                parser.close();
            }
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
        } catch (IOException e) {
            // Reading from a string only fails on malformed input.
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Copies the entries of <code>pMap</code>. Nested maps become {@link JSONMap}s, and
     * collections and arrays become {@link JSONList}s; other values are kept as they are.
     *
     * @param pMap the entries to copy
     */
    public JSONMap(final Map<String, ?> pMap) {
        super();
        if (pMap != null) {
            for (Map.Entry<String, ?> entry : pMap.entrySet()) {
                put(entry.getKey(), wrap(entry.getValue()));
            }
        }
    }

    /**
     * @param pKey the name of the value
     * @return the value as text, or <code>null</code> when it is missing or <code>null</code>.
     *         Nested maps and lists come as their JSON text.
     */
    public String getAsString(final String pKey) {
        Object value = get(pKey);
        return value == null ? null : value.toString();
    }

    /**
     * @return the map as compact JSON text
     */
    @Override
    public String toString() {
        return toJSON(this);
    }

    /**
     * A list of values that is written as a JSON array. Nested lists of a parsed
     * {@link JSONMap} are of this type.
     */
    public static class JSONList extends ArrayList<Object> {

        private static final long serialVersionUID = 1L;

        /**
         * Creates an empty list.
         */
        public JSONList() {
            super();
        }

        /**
         * Copies the values of <code>pValues</code>, wrapping them as {@link JSONMap#JSONMap(Map)} does.
         *
         * @param pValues the values to copy
         */
        public JSONList(final Collection<?> pValues) {
            super(pValues == null ? 0 : pValues.size());
            if (pValues != null) {
                for (Object value : pValues) {
                    add(wrap(value));
                }
            }
        }

        /**
         * @return the list as compact JSON text
         */
        @Override
        public String toString() {
            return toJSON(this);
        }
    }

    @SuppressWarnings("unchecked")
    static Object wrap(final Object pValue) {
        if (pValue instanceof JSONMap || pValue instanceof JSONList) {
            return pValue;
        }
        if (pValue instanceof Map) {
            return new JSONMap((Map<String, ?>) pValue);
        }
        if (pValue instanceof Collection) {
            return new JSONList((Collection<?>) pValue);
        }
        if (pValue != null && pValue.getClass().isArray()) {
            JSONList list = new JSONList();
            int length = Array.getLength(pValue);
            for (int i = 0; i < length; i++) {
                list.add(wrap(Array.get(pValue, i)));
            }
            return list;
        }
        return pValue;
    }

    private static void readObject(final JsonParser pParser, final Map<String, Object> pMap) throws IOException {
        while (pParser.nextToken() == JsonToken.FIELD_NAME) {
            String name = pParser.currentName();
            pMap.put(name, readValue(pParser, pParser.nextToken()));
        }
    }

    private static Object readValue(final JsonParser pParser, final JsonToken pToken) throws IOException {
        switch (pToken) {
            case START_OBJECT:
                JSONMap map = new JSONMap();
                readObject(pParser, map);
                return map;
            case START_ARRAY:
                JSONList list = new JSONList();
                JsonToken token;
                while ((token = pParser.nextToken()) != JsonToken.END_ARRAY) {
                    list.add(readValue(pParser, token));
                }
                return list;
            case VALUE_STRING:
                return pParser.getText();
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                // Integer, Long or BigInteger for whole numbers; Double for the others.
                return pParser.getNumberValue();
            case VALUE_TRUE:
                return Boolean.TRUE;
            case VALUE_FALSE:
                return Boolean.FALSE;
            case VALUE_NULL:
                return null;
            default:
                throw new IOException("Unexpected JSON token " + pToken);
        }
    }

    static String toJSON(final Object pValue) {
        StringWriter writer = new StringWriter();
        try {
            JsonGenerator generator = JSON_FACTORY.createGenerator(writer);
            writeValue(generator, pValue);
            generator.close();
        } catch (IOException e) {
            // A StringWriter does not fail.
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    private static void writeValue(final JsonGenerator pGenerator, final Object pValue) throws IOException {
        if (pValue == null) {
            pGenerator.writeNull();
        } else if (pValue instanceof Map) {
            pGenerator.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) pValue).entrySet()) {
                pGenerator.writeFieldName(String.valueOf(entry.getKey()));
                writeValue(pGenerator, entry.getValue());
            }
            pGenerator.writeEndObject();
        } else if (pValue instanceof Collection || pValue.getClass().isArray()) {
            Object list = pValue instanceof Collection ? pValue : wrap(pValue);
            pGenerator.writeStartArray();
            for (Object value : (Collection<?>) list) {
                writeValue(pGenerator, value);
            }
            pGenerator.writeEndArray();
        } else if (pValue instanceof Boolean) {
            pGenerator.writeBoolean(((Boolean) pValue).booleanValue());
        } else if (pValue instanceof Integer || pValue instanceof Long || pValue instanceof Short
                   || pValue instanceof Byte) {
            pGenerator.writeNumber(((Number) pValue).longValue());
        } else if (pValue instanceof BigInteger) {
            pGenerator.writeNumber((BigInteger) pValue);
        } else if (pValue instanceof BigDecimal) {
            pGenerator.writeNumber((BigDecimal) pValue);
        } else if (pValue instanceof Number) {
            double number = ((Number) pValue).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                // JSON has no such numbers.
                pGenerator.writeString(pValue.toString());
            } else {
                pGenerator.writeNumber(number);
            }
        } else {
            // Strings, and any other value by its text.
            pGenerator.writeString(pValue.toString());
        }
    }
}

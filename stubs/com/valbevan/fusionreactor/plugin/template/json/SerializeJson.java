/* Stand-in for the host's template library: JSON writing and reading through json-simple. */
package com.valbevan.fusionreactor.plugin.template.json;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Writes maps, lists, arrays and template parts as JSON and reads JSON back. Maps keep their
 * order; enums are written by toString(), colours as "rgba(r,g,b,a)", dates as epoch ms, and any
 * other object as its toString() text.
 */
public final class SerializeJson {

    private SerializeJson() {
    }

    /**
     * @return the JSON text of the value (a String, so toString() is the JSON too)
     */
    public static String serialize(Object value) {
        return JSONValue.toJSONString(toJson(value));
    }

    /** Reads objects into LinkedHashMaps (keeping the key order) and arrays into ArrayLists. */
    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        @Override
        public Map<String, Object> createObjectContainer() {
            return new LinkedHashMap<String, Object>();
        }

        @Override
        public List<Object> creatArrayContainer() {
            return new ArrayList<Object>();
        }
    };

    /**
     * @return a mutable List for a JSON array, a mutable Map (in the text's key order) for an
     *         object, or a String, Long, Double, Boolean; null for null text
     */
    public static Object deSerialize(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONParser().parse(json, CONTAINERS);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not JSON: " + e, e);
        }
    }

    /**
     * Same as {@link #deSerialize(String)}.
     */
    public static Object deSerializeJson(String json) {
        return deSerialize(json);
    }

    private static Object toJson(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof IJson) {
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (Iterable<?>) value) {
                list.add(toJson(item));
            }
            return list;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toJson(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Color) {
            Color c = (Color) value;
            return "rgba(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ","
                    + Math.round(c.getAlpha() / 255.0 * 100) / 100.0 + ")";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value.toString();
    }
}

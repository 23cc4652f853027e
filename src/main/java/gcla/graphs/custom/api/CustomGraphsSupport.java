/*
 * Turns the "graphs" array of a custom.json into GraphsDescription annotations: every JSON object
 * becomes an instance of the annotation type whose member names are its keys (the member's default
 * where a key is absent).
 */
package gcla.graphs.custom.api;

import gcla.graphs.GraphsDescription;
import gcla.graphs.custom.spi.CustomGraphsDescription;

import gclog.model.api.Aggregation;
import gclog.model.api.GCLogUnits;
import gclog.model.spi.GCLogRecord;
import gclog.parser.custom.api.CustomParsersSupport;
import gclog.util.Utilities;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mjson.Json;

public final class CustomGraphsSupport {

    private CustomGraphsSupport() {
    }

    /**
     * Creates one annotation for each element of the list, in list order; an empty list gives an
     * empty collection.
     */
    public static Collection<? extends GraphsDescription> createGraphsDescriptions(CustomGraphsDescription graphs) {
        List<GraphsDescription> result = new ArrayList<>();
        for (Json node : graphs.asJsonList()) {
            result.add(createAnnotation(GraphsDescription.class, node));
        }
        return result;
    }

    /**
     * Reads the value of each member of the annotation type once, when the proxy is built, from
     * the JSON key with the member's name. The returned proxy only looks these values up in the
     * map and never goes back to the JSON.
     */
    private static <T extends Annotation> T createAnnotation(Class<T> type, Json node) {
        final Map<String, Object> values = new HashMap<>();
        for (Method member : type.getDeclaredMethods()) {
            Json value = node.at(member.getName());
            // An absent key takes the member's declared default, which is null for a member
            // without one; a present key is converted to the member's return type.
            values.put(member.getName(), value == null ? member.getDefaultValue() : convert(member.getReturnType(), value));
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // hashCode and equals answer by identity, so two annotations built from equal JSON
                // are not equal; any other call returns the value stored under the method's name.
                switch (method.getName()) {
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        return values.get(method.getName());
                }
            }
        }));
    }

    /**
     * Chooses the conversion by the member's return type: int, Class, the two enums, arrays of
     * annotations, and a string for every other type.
     */
    private static Object convert(Class<?> type, Json value) {
        if (type == int.class) {
            return value.asInteger();
        } else if (type == Class.class) {
            return findRecordClass(value.asString());
        } else if (type == Aggregation.class) {
            return Aggregation.safeValueOf(value.getValue());
        } else if (type == GCLogUnits.class) {
            return GCLogUnits.safeValueOf(value.getValue());
        } else if (type.isArray()) {
            List<Object> items = new ArrayList<>();
            for (Json item : value.asJsonList()) {
                // The array's component type must be an annotation type, or asSubclass throws
                // ClassCastException; each JSON element becomes a nested annotation built the same
                // way.
                items.add(createAnnotation(type.getComponentType().asSubclass(Annotation.class), item));
            }
            // A zero-length array of the component type makes toArray return an array of exactly
            // the member's return type, for example two nested annotations become an array of that
            // annotation type, not an Object[]; an Object[] returned through the proxy would fail
            // with ClassCastException at the caller.
            return items.toArray((Object[]) Array.newInstance(type.getComponentType(), 0));
        }
        return value.asString();
    }

    // a built-in record class by its simple name, else a custom record compiled from custom.json
    private static Class<? extends GCLogRecord> findRecordClass(String name) {
        Class<? extends GCLogRecord> klass = Utilities.findGCLARecordClass(name);
        if (klass == null) {
            try {
                klass = CustomParsersSupport.getClass(name);
            } catch (ClassNotFoundException ex) {
                // not compiled: null
            }
        }
        // Null when neither lookup finds the name.
        return klass;
    }
}

/*
 * Walks up from the subclass one class at a time. It checks the generic superclass first, then
 * each interface, for a parameterization of genericBase, and returns that first type argument. The
 * search stops at the first class that names genericBase. Callbacks use the returned type as the
 * Gson target for the body.
 */
package com.zentafen.m.network.xapi.response;

import com.google.gson.JsonElement;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads the type a callback subclass gives its generic base class or interface, e.g. AdvertConfig
 * for {@code new JsonCallback<AdvertConfig>() {...}}, so the body can be parsed into it. A type
 * left open (a type variable) reads as JsonElement.
 */
public final class GenericTypes {

    private GenericTypes() {
    }

    public static Type argumentOf(Class<?> subclass, Class<?> genericBase) {
        // Example: an anonymous class extending JsonCallback<AdvertConfig> matches at once and
        // gives AdvertConfig. For class B<X> extends JsonCallback<X>, the match is a type
        // variable, so the result is JsonElement.
        for (Class<?> c = subclass; c != null && c != Object.class; c = c.getSuperclass()) {
            Type found = match(c.getGenericSuperclass(), genericBase);
            for (Type itf : c.getGenericInterfaces()) {
                // Interfaces are checked only when the superclass did not match, and the first
                // matching interface wins.
                if (found == null) {
                    found = match(itf, genericBase);
                }
            }
            if (found != null) {
                // A wildcard or type variable is not resolved further; the loop ends and
                // JsonElement is returned.
                if (found instanceof Class || found instanceof ParameterizedType || found instanceof GenericArrayType) {
                    return found;
                }
                break;
            }
        }
        return JsonElement.class;
    }

    private static Type match(Type type, Class<?> genericBase) {
        // Matches only a direct parameterization whose raw type is genericBase itself, and takes
        // argument 0.
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == genericBase) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return null;
    }
}

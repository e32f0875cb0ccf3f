/*
 * Holds static helpers. TypeHelp recovers a class object for a generic type such as
 * Range<Integer>, which a class literal cannot express.
 */
package com.tellatec.smartglass.support.camera2.internal;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class Util {
    private Util() {
    }

    /**
     * Subclassed anonymously, e.g. {@code new TypeHelp<Range<Integer>>() {}.mClass}: the generic
     * superclass keeps the type argument at run time, and mClass is its raw class.
     */
    public abstract static class TypeHelp<T> {
        public final Class<T> mClass;

        @SuppressWarnings("unchecked")
        protected TypeHelp() {
            // Works only when the direct superclass is TypeHelp with a concrete argument. A deeper
            // subclass, or a raw new TypeHelp() {}, makes this cast throw ClassCastException.
            Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            mClass = (Class<T>) rawClass(type);
        }

        /**
         * Range<Integer> gives Range.class, and List<String>[] gives List[].class by way of a
         * zero-length array. A type variable or wildcard reaches the throw.
         */
        private static Class<?> rawClass(Type type) {
            if (type instanceof Class)
                return (Class<?>) type;
            if (type instanceof ParameterizedType)
                return rawClass(((ParameterizedType) type).getRawType());
            if (type instanceof java.lang.reflect.GenericArrayType)
                return java.lang.reflect.Array.newInstance(
                        rawClass(((java.lang.reflect.GenericArrayType) type).getGenericComponentType()), 0).getClass();
            throw new ImplementationException("Unsupported type " + type);
        }
    }
}

package com.google.gson.c;

import com.google.gson.b.b_2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The hash code is computed once at construction and cached in c, so equal tokens must also hash
 * to the same cached value.
 */
public final class TypeToken<T> {
    public final Type type;
    public final Class<? super T> rawType;
    final int c;

    /**
     * Must be called from an anonymous subclass so the type argument survives erasure in the
     * generic superclass; a raw subclass has no argument to read.
     */
    protected TypeToken() {
        Type genericSuperclass = this.getClass().getGenericSuperclass();
        if (genericSuperclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }

        type = b_2.a(((ParameterizedType) genericSuperclass).getActualTypeArguments()[0]);
        rawType = (Class<? super T>) b_2.b(type);
        c = type.hashCode();
    }

    private TypeToken(Type type) {
        type = com.google.gson.b.a_2.a((Type) type);
        this.type = b_2.a(type);
        rawType = (Class<? super T>) b_2.b(this.type);
        c = this.type.hashCode();
    }

    public static <T> TypeToken<T> get(Class<T> class_) {
        return new TypeToken<T>(class_);
    }

    public static TypeToken<?> get(Type type) {
        return new TypeToken<Object>(type);
    }

    public final boolean equals(Object object) {
        return object instanceof TypeToken && b_2.a(type, ((TypeToken) object).type);
    }

    public final int hashCode() {
        return c;
    }

    public final String toString() {
        return b_2.c(type);
    }
}

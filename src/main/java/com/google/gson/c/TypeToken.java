package com.google.gson.c;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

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

        type = $Gson$Types.canonicalize(((ParameterizedType) genericSuperclass).getActualTypeArguments()[0]);
        rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        c = type.hashCode();
    }

    private TypeToken(Type type) {
        type = $Gson$Preconditions.checkNotNull((Type) type);
        this.type = $Gson$Types.canonicalize(type);
        rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        c = this.type.hashCode();
    }

    public static <T> TypeToken<T> get(Class<T> class_) {
        return new TypeToken<T>(class_);
    }

    public static TypeToken<?> get(Type type) {
        return new TypeToken<Object>(type);
    }

    public final boolean equals(Object object) {
        return object instanceof TypeToken && $Gson$Types.equals(type, ((TypeToken) object).type);
    }

    public final int hashCode() {
        return c;
    }

    public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}

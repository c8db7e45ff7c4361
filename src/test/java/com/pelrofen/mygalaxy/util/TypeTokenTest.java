package com.pelrofen.mygalaxy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.gson.c.TypeToken;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/** TypeToken's rules: equality, hash, text and raw type of the type it holds. */
public class TypeTokenTest {

    Map<String, List<Integer>> map;
    Map<String, List<Integer>> sameMap;
    List<String>[] lists;

    private static Type typeOf(String field) throws Exception {
        return TypeTokenTest.class.getDeclaredField(field).getGenericType();
    }

    @Test
    public void equalsHashAndTextFollowTheType() throws Exception {
        TypeToken<?> map = TypeToken.get(typeOf("map"));
        TypeToken<?> sameMap = TypeToken.get(typeOf("sameMap"));
        assertEquals(map, sameMap);
        assertEquals(map.hashCode(), sameMap.hashCode());
        assertEquals("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>", map.toString());
        assertNotEquals(map, TypeToken.get(Map.class));
        assertNotEquals(map, typeOf("map"));

        assertEquals(TypeToken.get(String.class), TypeToken.get((Type) String.class));
        assertEquals(String.class.hashCode(), TypeToken.get(String.class).hashCode());
        assertEquals("java.lang.String", TypeToken.get(String.class).toString());
        assertThrows(NullPointerException.class, () -> TypeToken.get((Type) null));
    }

    @Test
    public void rawTypeOfClassesParameterizedAndArrayTypes() throws Exception {
        assertSame(Map.class, TypeToken.get(typeOf("map")).rawType);
        assertSame(List[].class, TypeToken.get(typeOf("lists")).rawType);
        assertSame(int.class, TypeToken.get(int.class).rawType);
        assertEquals("java.util.List<java.lang.String>[]", TypeToken.get(typeOf("lists")).toString());
    }
}

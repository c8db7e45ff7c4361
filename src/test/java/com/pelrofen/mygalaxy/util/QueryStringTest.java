package com.pelrofen.mygalaxy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.pelrofen.mygalaxy.util.QueryString.QuerySeparator;

import org.junit.Test;

import java.net.URI;

/** QueryString's rules: parsing, encoding, removing and adding params, separators, rebuilding the URI. */
public class QueryStringTest {

    private static QueryString query(String uri) throws Exception {
        return QueryString.parseUri(new URI(uri));
    }

    @Test
    public void parsesBothSeparatorsAndEncodesBack() throws Exception {
        // "&" and ";" both split, empty segments are skipped, a bare name keeps no value, "k=" an
        // empty one, repeated names gather in first-seen order, "+" and escapes decode, and an
        // escaped "&" or ";" stays inside its value.
        assertEquals("a=1&a=2&b=x+y&c&d=&e=%26%3B", query("http://h/p?a=1&&b=x+y;c&d=&a=2&e=%26%3B").toString());
        // A URI with no query gives "", not null.
        assertEquals("", query("http://h/p").toString());
    }

    @Test
    public void addParamAppendsReplacesAndRemoves() throws Exception {
        QueryString q = query("http://h/?a=1&b=2&a=3");
        // With false, a value replaces every "a" at the place of the first. With true, a null
        // value appends a bare name.
        q.addParam("a", "9", false);
        q.addParam("b", null, true);
        q.addParam("n", "x y", true);
        assertEquals("a=9&b=2&b&n=x+y", q.toString());
        // False with null removes every value of the name; a name not present is left as is.
        q.addParam("b", null, false);
        q.addParam("missing", null, false);
        assertEquals("a=9&n=x+y", q.toString());
        // A null name throws NullPointerException.
        assertThrows(NullPointerException.class, () -> q.addParam(null, "v", true));
    }

    @Test
    public void toUriKeepsTheOtherPartsAndDropsAnEmptyQuery() throws Exception {
        // As a link with target= is rewritten: the parameter removed, the rest of the URI kept.
        URI link = new URI("http://user@h:8080/a/b?target=webview&x=1#frag");
        QueryString q = QueryString.parseUri(link);
        q.addParam("target", null, false);
        assertEquals("http://user@h:8080/a/b?x=1#frag", q.toUri(link, QuerySeparator.AMPERSAND).toString());
        q.addParam("y", "2", true);
        assertEquals("http://user@h:8080/a/b?x=1;y=2#frag", q.toUri(link, QuerySeparator.SEMICOLON).toString());
        q.addParam("x", null, false);
        q.addParam("y", null, false);
        // With no params left, the "?" is dropped too.
        assertEquals("http://user@h:8080/a/b#frag", q.toUri(link, QuerySeparator.AMPERSAND).toString());

        // No host (not a valid host name): the authority is kept as it is.
        URI registry = new URI("http://my_host:81/p?q=1");
        assertEquals("http://my_host:81/p?q=1", QueryString.parseUri(registry).toUri(registry, QuerySeparator.AMPERSAND).toString());

        // Escaped characters in the path and fragment stay escaped.
        URI spaced = new URI("http://h/a%20b%3F?x=1#c%20d");
        assertEquals("http://h/a%20b%3F?x=1#c%20d", QueryString.parseUri(spaced).toUri(spaced, QuerySeparator.AMPERSAND).toString());
    }

    @Test
    public void equalWhenSerializedAlike() throws Exception {
        // Equality and hash come from the serialized form, so the separator does not matter but
        // parameter order does.
        assertEquals(query("http://h/?a=1;b=2"), query("http://h/?a=1&b=2"));
        assertEquals(query("http://h/?a=1;b=2").hashCode(), query("http://h/?a=1&b=2").hashCode());
        assertNotEquals(query("http://h/?b=2&a=1"), query("http://h/?a=1&b=2"));
        // A QueryString does not equal its own string.
        assertNotEquals(query("http://h/?a=1"), "a=1");
    }
}

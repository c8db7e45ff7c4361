/*
 * Parses, edits and re-serialises URL query strings. parse splits on both & and ;, URL-decodes
 * each name and value as UTF-8, and collects them in insertion order, allowing repeated names.
 * serialize reverses this with a chosen separator, and toUri splices the result back into an
 * existing URI while keeping its other parts. equals and hashCode both compare the
 * ampersand-joined serialisation.
 */
package com.pelrofen.mygalaxy.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Allows easy parsing and editing of query strings such as search query.  To
 * manipulate an existing query in a URI, use {@link #parseUri} then
 * {@link #toUri} (passes through all other fields).
 */

public final class QueryString {
    /**
     * Separator placed between parameters; AMPERSAND is the one used by
     * {@link QueryString#toString()}.
     */
    public enum QuerySeparator {
        AMPERSAND {
            @Override
            public String toString() {
                return "&";
            }
        },
        SEMICOLON {
            @Override
            public String toString() {
                return ";";
            }
        };

        public abstract String toString();
    }

    /**
     * Builds the delimiter string "&;" from the enum's toString values, so parsing accepts either
     * separator whichever one is used for output.
     */
    private static final String SEPARATORS = "" + QuerySeparator.AMPERSAND +
            QuerySeparator.SEMICOLON;
    /**
     * The LinkedHashMap keeps names in first-insertion order, and each list keeps its values in
     * the order they were added. A null entry stands for a name that had no '='.
     */
    private final Map<String, List<String>> params;

    public QueryString() {
        this.params = new LinkedHashMap<>();
    }

    /**
     * For example, "a=1&b;a=2&c=x+y" gives a:["1","2"], b:[null], c:["x y"]. StringTokenizer skips
     * empty tokens such as the gap in "a=1&&b=2". Only the first '=' splits a token, so "k=a=b"
     * has the value "a=b". A null input yields an empty query.
     */
    private static QueryString parse(CharSequence encodedString) {
        QueryString result = new QueryString();
        if (encodedString != null) {
            StringTokenizer tokenizer = new StringTokenizer(
                    encodedString.toString(), SEPARATORS);
            while (tokenizer.hasMoreTokens()) {
                String param = tokenizer.nextToken();
                int equals = param.indexOf('=');
                try {
                    String name;
                    String value;
                    if (equals == -1) {
                        name = param;
                        value = null;
                    } else {
                        name = param.substring(0, equals);
                        value = param.substring(equals + 1);
                    }
                    name = URLDecoder.decode(name, "UTF-8");
                    if (value != null) {
                        value = URLDecoder.decode(value, "UTF-8");
                    }
                    result.addParam(name, value, true);
                } catch (UnsupportedEncodingException e) {
                    // Should never happen since UTF-8 is always supported.
                    throw new RuntimeException(e);
                }
            }
        }
        return result;
    }

    public static QueryString parseUri(URI uri) {
        // Using the raw, still-encoded query means an encoded %26 inside a value is decoded only
        // after splitting, so it isn't mistaken for a separator.
        return parse(uri.getRawQuery());
    }
    
    /**
     * Writes one pair per stored value, grouped by name in map order. A null value writes the bare
     * name, so b:[null] round-trips as "b", while an empty string gives "b=". URLEncoder turns
     * spaces into '+'.
     */
    private String serialize(QuerySeparator separator) {
        StringBuilder sb = new StringBuilder();
        for (String key : this.params.keySet()) {
            List<String> values = this.params.get(key);
            for (String value : values) {
                if (sb.length() != 0) {
                    sb.append(separator);
                }
                try {
                    sb.append(URLEncoder.encode(key, "UTF-8"));
                    if (value != null) {
                        sb.append('=');
                        sb.append(URLEncoder.encode(value, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    // Should never happen since UTF-8 is always supported.
                    throw new RuntimeException(e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Rebuilds the URI from the existing parts, swapping in this query and dropping the query
     * altogether when it is empty. The other parts are appended in their encoded form, so escaped
     * characters stay escaped; a URI that still can't be built is rethrown as RuntimeException.
     */
    public final URI toUri(URI existingUri, QuerySeparator separator) {
        StringBuilder sb = new StringBuilder();
        if (existingUri.getScheme() != null) {
            sb.append(existingUri.getScheme());
            sb.append(':');
        }

        if (existingUri.getHost() != null) {
            sb.append("//");
            if (existingUri.getUserInfo() != null) {
                sb.append(existingUri.getRawUserInfo());
                sb.append('@');
            }
            sb.append(existingUri.getHost());
            // getPort() returns -1 when the URI has no explicit port, so the colon and number are
            // added only when a port was given.
            if (existingUri.getPort() != -1) {
                sb.append(':');
                sb.append(existingUri.getPort());
            }
        } else if (existingUri.getAuthority() != null){
            sb.append("//");
            sb.append(existingUri.getRawAuthority());
        }

        if (existingUri.getRawPath() != null) {
            sb.append(existingUri.getRawPath());
        }

        String encodedQuery = serialize(separator);
        if (encodedQuery.length() != 0) {
            sb.append('?');
            sb.append(encodedQuery);
        }

        if (existingUri.getRawFragment() != null) {
            sb.append('#');
            sb.append(existingUri.getRawFragment());
        }

        try {
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With append true, the value joins the name's existing list or starts a new one. With append
     * false, a non-null value replaces the whole list with one entry, and null removes the name.
     * For example, after appending "1" and "2" to "a", addParam("a", "3", false) leaves a:["3"].
     */
    public final void addParam(String name, String value, boolean append) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        List<String> values;
        if (append) {
            values = this.params.get(name);
            if (values != null) {
                values.add(value);
                return;
            }
        } else if (value == null) {
            this.params.remove(name);
            return;
        }
        values = new ArrayList<>();
        values.add(value);
        this.params.put(name, values);
    }

    @Override
    public final boolean equals(Object o) {
        // Because the comparison uses the serialisation, the same pairs added in a different name
        // order are unequal. hashCode hashes that same string, so it stays consistent with equals.
        return o == this || (o instanceof QueryString && this.toString().equals(o.toString()));
    }

    @Override
    public final int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public final String toString() {
        return serialize(QuerySeparator.AMPERSAND);
    }
}

/*
 * Holds a context and a public map from string keys to typefaces, which starts empty and is filled
 * by nothing here.
 */
package com.pelrofen.mygalaxy.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class FontLoader {

    public Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
    public Context context;

    public FontLoader(Context context) {
        this.context = context;
    }
}

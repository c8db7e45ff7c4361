package com.pelrofen.mygalaxy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrofen.mygalaxy.MyGalaxyApplication;
import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.util.FontLoader;

/**
 * A TextView in the font its fontName attribute names (a file under assets/). Each font is loaded
 * once and kept in the application's FontLoader. Without the attribute it keeps the default font.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        // Built from code there are no attributes, so the default font stays.
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String fontName = a.getString(R.styleable.FontTextView_fontName);
        // Recycled once read; the TypedArray must not be used after this.
        a.recycle();

        if (fontName != null) {
            FontLoader fontLoader = MyGalaxyApplication.getInstance().fontLoader;
            Typeface typeface = fontLoader.typefaces.get(fontName);
            // On a miss the file is loaded from the loader's context and cached. createFromAsset
            // throws if the asset is missing.
            if (typeface == null) {
                typeface = Typeface.createFromAsset(fontLoader.context.getAssets(), fontName);
                fontLoader.typefaces.put(fontName, typeface);
            }
            setTypeface(typeface);
        }
    }
}

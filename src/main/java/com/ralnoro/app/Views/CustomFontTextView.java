package com.ralnoro.app.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.ralnoro.app.R;

public class CustomFontTextView extends TextView {

    /**
     * Built from code there are no attributes to read, so the view keeps the default typeface
     * until loadTypeface is called.
     */
    public CustomFontTextView(final Context context) {
        super(context);
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray typedArray = context
                .obtainStyledAttributes(attrs, R.styleable.TextViewPlus);

        // The customFont attribute is taken as the font's path inside the assets folder.
        loadTypeface(context, typedArray.getString(R.styleable.TextViewPlus_customFont));

        // The array must not be used after it is recycled.
        typedArray.recycle();
    }

    /**
     * Loads a Typeface from the assets folder, given the relative asset path.
     * @return <code>true</code> if load happened successfully, otherwise, <code>false</code>.
     */
    public boolean loadTypeface(final Context context, final String assetPath) {
        final Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (final Exception e) {
            Log.e("TextView", "Unable to load typeface: "+e.getMessage());
            return false;
        }

        setTypeface(typeface);
        return true;
    }
}

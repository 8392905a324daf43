package com.renvenex.romance;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws and measures its text in the given typeface. A null typeface falls back to the family.
 */
class FontSpan extends TypefaceSpan {
    private final Typeface typeface;

    FontSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        if (typeface != null) paint.setTypeface(typeface);
        else super.updateDrawState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (typeface != null) paint.setTypeface(typeface);
        else super.updateMeasureState(paint);
    }
}

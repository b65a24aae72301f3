/*
 * Applies one typeface to the text under the span both when it is drawn and when it is measured,
 * so measured widths match the painted glyphs; the typeface is fixed at construction.
 */
package ro.ixsalio.imnuricrestine;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the text it covers in the given typeface.
 */
public class CustomTypeFaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CustomTypeFaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}

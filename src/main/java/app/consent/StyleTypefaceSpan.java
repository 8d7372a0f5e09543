/*
 * A TypefaceSpan that sets one given Typeface on the paint for both measuring and drawing, so the
 * measured width matches the drawn text.
 */
package app.consent;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyleTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public StyleTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    private static void applyTypeface(Paint ds, Typeface typeface) {
        int oldStyle;

        Typeface old = ds.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Styles the paint had that the new typeface lacks are emulated. For example, an old
        // BOLD_ITALIC (3) and a new BOLD (1) give fake = 3 & ~1 = 2, so only italic is faked, by
        // skewing. A paint with no typeface counts as style 0 and fakes nothing.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            ds.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            ds.setTextSkewX(-0.25f);
        }

        ds.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }
}

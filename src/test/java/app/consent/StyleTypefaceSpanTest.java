/*
 * Checks that StyleTypefaceSpan forces its own typeface onto a TextPaint and fakes only the styles
 * that face lacks, bold through fake-bold text and italic through a text skew. The draw-state path
 * is tried with a plain face over a bold-italic paint. The measure-state path is tried with a bold
 * face that needs nothing faked. Native graphics mode gives the typefaces real styles.
 */
package app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleTypefaceSpanTest {

    @Test
    public void theNewFaceIsForcedAndTheStyleItLacksIsFaked() {
        Typeface plain = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));

        new StyleTypefaceSpan("sans-serif", plain).updateDrawState(paint);
        assertSame(plain, paint.getTypeface());
        assertTrue(paint.isFakeBoldText());
        // The missing italic shows as a text skew of -0.25.
        assertEquals(-0.25f, paint.getTextSkewX(), 0f);
    }

    @Test
    public void nothingIsFakedWhereTheNewFaceHasTheStyle() {
        Typeface bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        TextPaint paint = new TextPaint();
        paint.setTypeface(bold);

        new StyleTypefaceSpan("sans-serif", bold).updateMeasureState(paint);
        assertFalse(paint.isFakeBoldText());
        assertEquals(0f, paint.getTextSkewX(), 0f);
    }
}

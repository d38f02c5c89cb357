/*
 * Paints a translucent black rectangle behind every laid-out line and then lets the normal text
 * view draw the text on top, so each line sits on a dark strip; before a layout exists, only the
 * text is drawn.
 */
package biblia.reina.valera.gratis.completa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HighlightTextView extends AppCompatTextView {
    public HighlightTextView(Context context) {
        super(context);
    }

    public HighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        Layout layout=getLayout();
        if (layout!=null) {
            int lineCount=layout.getLineCount();
            Rect r=new Rect();
            Paint paint=new Paint();

            paint.setColor(Color.BLACK);
            // Alpha 200 out of 255 keeps the strip mostly opaque while the background still shows
            // faintly.
            paint.setAlpha(200);

            // The index advances inside the bottom calculation; the last line gets no extra spacing
            for(int i=0;i<lineCount;) {
                r.top=getLayout().getLineTop(i);
                // Each strip is widened by 10 pixels on both sides so the text does not touch its
                // edges.
                r.left=(int)(getLayout().getLineLeft(i) - 10);
                r.right=(int)getLayout().getLineRight(i) + 10;
                // Subtracting the extra line spacing leaves a gap between strips; with spacingAdd
                // 6 and a line bottom of 40, a middle line's strip ends at 34, while the last
                // line's strip ends at 40.
                r.bottom=(int)(getLayout().getLineBottom(i) - (++i == lineCount ? 0f : getLayout().getSpacingAdd()));
                canvas.drawRect(r, paint);
            }
        }
        // Called last so the text is drawn over the rectangles instead of being hidden by them.
        super.draw(canvas);
    }
}

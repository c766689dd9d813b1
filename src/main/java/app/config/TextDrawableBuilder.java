/*
 * Builder collects text colour, border, font and upper-casing, and buildRoundRect passes it with
 * the text, fill colour and radius to the private constructor, which copies them into two paints.
 * draw fills the shape, strokes the border, then centres the text, sizing it from the current
 * bounds at every draw.
 */
package app.config;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Letter icon used as the placeholder of channel logos: a rounded rectangle filled with a colour,
 * with an optional border, and a short text (the channel's first letter) centred on it. Built with
 * TextDrawableBuilder.builder().beginConfig()...endConfig().buildRoundRect(text, color, radius).
 */
public class TextDrawableBuilder extends ShapeDrawable {

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int borderThickness;
    private final float radius;

    private TextDrawableBuilder(Builder builder, String text, int color, int radius) {
        // All eight values, an x and y radius for each of the four corners, are the same, and the
        // null inset and inner radii give a solid shape rather than a ring.
        super(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
        // Upper-casing uses the default locale, and a null text stays null, so draw skips the text
        // step.
        this.text = builder.upperCase && text != null ? text.toUpperCase() : text;
        this.radius = radius;
        getPaint().setColor(color);
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        if (builder.font != null) {
            textPaint.setTypeface(builder.font);
        }
        borderThickness = builder.borderThickness;
        borderPaint.setStyle(Paint.Style.STROKE);
        // The builder's default thickness is 0, and draw only strokes when it is above 0.
        borderPaint.setStrokeWidth(borderThickness);
        borderPaint.setColor(builder.borderColor);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        if (borderThickness > 0) {
            RectF rect = new RectF(bounds);
            // A stroke is centred on its path, so insetting by half the thickness keeps the whole
            // border inside the bounds; thickness 4 on 0..100 puts the path at 2..98.
            rect.inset(borderThickness / 2f, borderThickness / 2f);
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
        if (text != null && text.length() > 0) {
            // Half the shorter side: bounds of 120x80 give a 40 px text size.
            textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
            // ascent is negative, so this puts the baseline half the glyph height below the
            // centre; ascent -30 and descent 8 give centreY + 11.
            float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
        }
    }

    /** Collects the text colour, border, font and case, then builds the drawable. */
    public static class Builder {
        private int textColor = 0xffffffff;
        private int borderThickness = 0;
        private int borderColor = 0;
        private Typeface font;
        private boolean upperCase = false;

        /**
         * beginConfig and endConfig only return the builder, so the chained call reads as one
         * block.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder withBorder(int thickness, int color) {
            borderThickness = thickness;
            borderColor = color;
            return this;
        }

        public Builder useFont(Typeface typeface) {
            font = typeface;
            return this;
        }

        public Builder toUpperCase() {
            upperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawableBuilder buildRoundRect(String text, int color, int radius) {
            return new TextDrawableBuilder(this, text, color, radius);
        }
    }
}

/*
 * Draws a circular contact avatar in one of three ways: the photo clipped to a circle if one was
 * supplied, otherwise up to two uppercase initials on a coloured circle, otherwise a shared
 * default image over that circle. The Builder collects names, photo, default resource and text
 * style. build then runs the constructor, which sets up the paints and the shared default image,
 * followed by bindContent, which stores the names and the rounded photo. The default image is
 * static, so all instances share it, and it also determines every instance's intrinsic size.
 */
package com.bosch.myspin.virtualapps.common.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.Typefaces;
import com.bosch.myspin.keyboardlib.ProfileStore;

/**
 * Drawable which shows an image of a contact or the initials of the contact in a circle.
 */
public class InitialsDrawable extends Drawable {

    /**
     * Decoded once and reused; it is replaced whenever an instance is built with a different
     * default resource id, which changes it for existing instances too.
     */
    private static RoundedBitmapDrawable defaultDrawable;
    private static int cachedResId;

    private RoundedBitmapDrawable photoDrawable;

    private final Paint textPaint = new Paint();
    private final Paint circlePaint;
    private String firstName;
    private String lastName;
    private boolean rtl;
    /**
     * Mirrors whether photoDrawable was created, so callers can ask without drawing.
     */
    private boolean hasPhoto;

    public static class Builder {
        private String firstName;
        private String lastName;
        private Bitmap photo;
        private int defaultResId;
        private int backgroundColor;
        private int textColor;
        private int textSize;

        public Builder setNameAndPhoto(String firstName, String lastName, Bitmap photo) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.photo = photo;
            return this;
        }

        public Builder setDefaultResId(int resId) {
            this.defaultResId = resId;
            return this;
        }

        public Builder setTextStyle(int backgroundColor, int textColor, int textSize) {
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.textSize = textSize;
            return this;
        }

        /**
         * Construction and binding always run in this order, so every returned instance has both
         * the shared default image and its own content set.
         */
        public InitialsDrawable build(Context context) {
            InitialsDrawable drawable = new InitialsDrawable(context,
                    defaultResId, backgroundColor, textColor, textSize);
            drawable.bindContent(context, firstName, lastName, photo);
            return drawable;
        }
    }

    private InitialsDrawable(Context context,
                             int defaultResId, int circleColor, int textColor, int textSize) {
        super();
        this.textPaint.setTypeface(Typefaces.getTypeface(context,AppResources.font.initialsFont));
        this.textPaint.setColor(textColor);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setAntiAlias(true);

        this.circlePaint = new Paint();
        this.circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);

        // Read once at construction; initials are reversed in right-to-left profiles.
        this.rtl = !ProfileStore.getInstance(context).isLeftToRight();

        //the default drawable is shared and only recreated
        //when a different default resource id is requested
        if (defaultDrawable == null || cachedResId != defaultResId) {
            cachedResId = defaultResId;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), defaultResId);
            defaultDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            defaultDrawable.setCircular(true);
        }
    }

    private void bindContent(Context context, String firstName, String lastName, Bitmap bitmap) {
        this.firstName = firstName;
        this.lastName = lastName;
        if (bitmap != null) {
            hasPhoto = true;
            this.photoDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            photoDrawable.setCircular(true);
        } else {
            hasPhoto = false;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        final int width = bounds.width();
        final int height = bounds.height();

        // Ensure we're working with a perfect circle
        int circleSize = 0;
        // Uses the shorter side, except that a height of 0 or 1 falls back to the width. Example:
        // bounds of 100 by 60 give 60, 60 by 100 give 60, and 100 by 1 give 100.
        if (width > height && height > 1)
        {
            circleSize = height;
        } else {
            circleSize = width;
        }

        // Find the best square fit (this may not result in a circle!)
        RectF avatarRect = new RectF(0, 0, (float)circleSize, (float)circleSize);
        if (width > height) {
            int widthOffset = (width - height) / 2;
            avatarRect.set(widthOffset, 0, widthOffset + circleSize, circleSize);
        } else if (width < height) {
            int heightOffset = (height - width) / 2;
            avatarRect.set(heightOffset, 0, circleSize, heightOffset + circleSize);
        }
        // Integer division happens before the float conversion, so a size of 61 gives a radius of
        // 30.0.
        float avatarRadius = circleSize / 2;

        //draw a photo if available
        if (photoDrawable != null) {
            // The photo sits at the top-left corner in a square of circleSize, whichever side of
            // the bounds is longer.
            photoDrawable.setBounds(0,0, circleSize, circleSize);
            photoDrawable.draw(canvas);
        } else {
            //draw initials
            String initials = getInitials();
            if (!initials.isEmpty()) {
                Rect text = new Rect();
                textPaint.getTextBounds(initials, 0, initials.length(), text);
                // The initials circle is centred horizontally on the full width but vertically at
                // the radius, so on 100 by 60 bounds its centre is at (50, 30).
                int xPos = width / 2;
                // Text is drawn from its baseline, so adding half the measured text height to the
                // middle centres the glyphs vertically; with a size of 60 and text 20 pixels tall,
                // the baseline is at 40.
                int yPos = (int) (circleSize * 0.5f + (text.height() / 2));
                canvas.drawCircle(xPos, avatarRadius, avatarRadius, circlePaint);
                canvas.drawText(initials, xPos, yPos, textPaint);
            } else {
                //draw default image if initials are not available
                canvas.drawCircle(avatarRadius, avatarRadius, avatarRadius, circlePaint);
                defaultDrawable.setBounds(0, 0, circleSize, circleSize);
                defaultDrawable.draw(canvas);
            }
        }
    }

    /**
     * Builds initials from the first character of each name, keeping only ASCII letters and
     * uppercasing them. A name starting with any other character clears the whole result, which
     * sends draw to the default image; a missing or empty name only omits its own letter.
     * Examples: "anna" and "Berg" give "AB", "anna" and null give "A", and "anna" and "Öz" give
     * "". In a right-to-left profile, "AB" becomes "BA".
     */
    private String getInitials() {
        char firstCharacter = 0;
        char secondCharacter = 0;
        boolean reset = false;
        if (firstName != null && firstName.length() > 0) {
            char character = firstName.charAt(0);
            if (('A' <= character && character <= 'Z') || ('a' <= character && character <= 'z')) {
                firstCharacter = Character.toUpperCase(character);
            } else {
                reset = true;
            }
        }
        if (lastName != null && lastName.length() > 0) {
            char character = lastName.charAt(0);
            if (('A' <= character && character <= 'Z') || ('a' <= character && character <= 'z')) {
                secondCharacter = Character.toUpperCase(character);
            } else {
                reset = true;
            }
        }
        String result = "";
        if (firstCharacter != 0) {
            result += firstCharacter;
        }
        if (secondCharacter != 0) {
            result += secondCharacter;
        }
        if (reset) {
            result = "";
        }
        if (rtl) {
            result = new StringBuilder(result).reverse().toString();
        }
        return result;
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);

        // Only the per-instance photo receives the alpha; the shared default image does not.
        if (photoDrawable != null) {
            photoDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        circlePaint.setColorFilter(cf);
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because the circle leaves transparent corners within the bounds.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Returns the default intrinsic width
     */
    @Override
    public int getIntrinsicWidth() {
        // Taken from the shared default image, which the constructor always creates, so the size
        // never depends on the photo or the text.
        return defaultDrawable.getBitmap().getWidth();
    }

    /**
     * Returns the default intrinsic height
     */
    @Override
    public int getIntrinsicHeight() {
        return defaultDrawable.getBitmap().getHeight();
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }
}

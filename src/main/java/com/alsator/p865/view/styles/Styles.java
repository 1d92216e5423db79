/*
 * Central source of look values and image helpers: static methods return colors, text sizes,
 * margins and typefaces, turning sp and dp into pixels through the display metrics of the activity
 * from MainActivity.getSharedActivity(). Bitmaps are decoded in two passes, first reading only
 * dimensions, then decoding with a power-of-two sample size from calculateInSampleSize so the
 * result stays near the requested CustomView.Size. Most typefaces are cached in static fields
 * after the first request. Two accent colors can be overridden through setters and fall back to
 * built-in values while unset.
 */
package com.alsator.p865.view.styles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.alsator.p865.MainActivity;
import com.alsator.p865.view.controls.CustomView;

import java.io.File;
import java.util.Locale;

public final class Styles {
    private static int _id = 0;
    /**
     * Pre-increments a static counter, so the first id handed out is 1 and 0 is not returned by
     * the first call.
     */
    public static int getUniqueId() {
        return ++_id;
    }

    /**
     * Returns a power of two by which both sides are divided on decode; it stays 1 when the image
     * already fits within the requested size.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int imageHeight = height;
        int imageWidth = width;
        int inSampleSize = 1;

        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            // Doubles only while both halved sides still exceed the request, so neither decoded
            // side drops below it; e.g. 4000x3000 for 1000x750 gives halves 2000x1500, 2000/1>1000
            // and 1500/1>750 give 2, then 2000/2=1000 is not >1000, so 2 is returned and the
            // bitmap decodes at 2000x1500.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    public static Bitmap getBitmapFromData(byte[] data, CustomView.Size size) {
        return getBitmap(null, data, size);
    }
    public static Bitmap getBitmapFromFile(String filePath, CustomView.Size size) {
        if (filePath == null) {
            return null;
        }
        return getBitmapFromFile(new File(filePath), size);
    }
    public static Bitmap getBitmapFromFile(File file, CustomView.Size size) {
        return getBitmap(file, null, size);
    }
    /**
     * Expects a non-null size and either a file or data; the file takes precedence when both are
     * given.
     */
    public static Bitmap getBitmap(File file, byte[] data, CustomView.Size size) {
        // A missing file yields null instead of a decode attempt.
        if (file != null && !file.exists()) {
            return null;
        }

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag the decode call fills only outWidth and outHeight and allocates no
        // pixels, which are the values the sample size is computed from.
        options.inJustDecodeBounds = true;
        if (file != null) {
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } else {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, size.width, size.height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Second pass on the same source with the flag cleared and the sample size set returns the
        // actual downscaled bitmap.
        if (file != null) {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } else {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
    }

    public static float ConvertSPToPX(float sp) {
        // Uses scaledDensity, so the user's font scale setting enlarges text sizes built on this.
        return sp * MainActivity.getSharedActivity().getResources().getDisplayMetrics().scaledDensity;
    }
    public static int ConvertDPToPX(float dp) {
        // Rounds up, so any positive dp gives at least one pixel; e.g. 1 dp at density 1.5 is 1.5,
        // which becomes 2.
        return (int) Math.ceil(dp * MainActivity.getSharedActivity().getResources().getDisplayMetrics().density);
    }
    public static Locale locale() {
        return Locale.US;
    }

    public static Typeface fontDefault() {
        // Creates the typeface from assets on first call and reuses the cached instance
        // afterwards.
        if (_fontDefault == null) {
            _fontDefault = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(), "fonts/IBMPlexSans-Regular-V01.1.ttf");
        }
        return _fontDefault;
    }
    private static Typeface _fontDefault;
    public static Typeface fontMedium() {
        if (_fontMedium == null) {
            _fontMedium = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(), "fonts/IBMPlexSans-Medium-V01.1.ttf");
        }
        return _fontMedium;
    }
    private static Typeface _fontMedium;
    public static Typeface fontBold() {
        if (_fontBold == null) {
            _fontBold = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(), "fonts/IBMPlexSans-Bold-V01.1.ttf");
        }
        return _fontBold;
    }
    private static Typeface _fontBold;
    /**
     * Builds a fresh typeface from assets on every call instead of using a cached field.
     */
    public static Typeface fontUltraLight() {
        return Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(), "fonts/IBMPlexSans-Light-V01.1.ttf");
    }
    /**
     * Shares the _fontMedium cache with fontMedium, so whichever of the two runs first creates the
     * instance both return.
     */
    public static Typeface fontName1() {
        if (_fontMedium == null) {
            _fontMedium = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(), "fonts/IBMPlexSans-Medium-V01.1.ttf");
        }
        return _fontMedium;
    }
    public static Typeface fontName2() {
        if (_fontDefault == null) {
            _fontDefault = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(), "fonts/IBMPlexSans-Regular-V01.1.ttf");
        }
        return _fontDefault;
    }
    /**
     * Caches the light typeface in _fontLight, separate from the uncached fontUltraLight.
     */
    public static Typeface fontName3() {
        if (_fontLight == null) {
            _fontLight = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(), "fonts/IBMPlexSans-Light-V01.1.ttf");
        }
        return _fontLight;
    }
    private static Typeface _fontLight;

    public static float fontSizeSmall() {
        return ConvertSPToPX(13);
    }
    public static float fontSizeDefault() {
        return ConvertSPToPX(15);
    }
    public static float fontSize1() {
        return ConvertSPToPX(20);
    }
    public static float fontSize2() {
        return ConvertSPToPX(18);
    }
    public static float fontSize3() {
        return ConvertSPToPX(14);
    }
    public static float fontSize4() {
        return ConvertSPToPX(12);
    }

    public static int marginDefault() {
        return ConvertDPToPX(10);
    }
    public static int marginSeparator() {
        return ConvertDPToPX(1);
    }

    public static int colorBackgroundDefault() {
        return colorWhite();
    }
    public static int colorWhite() {
        return Color.WHITE;
    }
    public static int colorBackgroundWindow() {
        return colorWhite();
    }
    public static int colorBackgroundAlternative1() {
        return Color.rgb(227, 227, 227);
    }
    public static int colorTextDefault() {
        return Color.rgb(51, 51, 51);
    }
    public static int colorTextAlternative1() {
        return Color.rgb(170, 170, 170);
    }
    private static final int ColorDefault1 = Color.rgb(40, 61, 134);
    public static int colorDefaultLight() {
        return Color.rgb(0, 25, 43);
    }
    public static int colorDefaultDark() {
        return Color.rgb(22, 22, 22);
    }
    public static int colorDefault() {
        return Color.rgb(119, 118, 119);
    }
    /**
     * A stored 0 means unset and returns the default; since 0 is also fully transparent black,
     * setting that color has the same effect as clearing it.
     */
    public static int color1() {
        return _color1 == 0 ? ColorDefault1 : _color1;
    }
    public static void setColor1(int color) {
        _color1 = color;
    }
    private static int _color1;
    private static final int ColorDefault2 = Color.rgb(180, 20, 59);
    public static int color2() {
        return _color2 == 0 ? ColorDefault2 : _color2;
    }
    public static void setColor2(int color) {
        _color2 = color;
    }
    private static int _color2;
    public static int colorSeparator() {
        return Color.rgb(236, 240, 242);
    }
    public static int colorButtons() {
        // Follows color2, so overriding color2 also changes the button color.
        return color2();
    }
    public static int colorGray() {
        return Color.rgb(224, 224, 224);
    }
    public static int colorGray2() {
        return Color.rgb(209, 209, 209);
    }
    public static int colorDisagree() {
        return Color.rgb(173, 173, 176);
    }
    public static int heightDefault1() {
        return ConvertDPToPX(45);
    }
    public static float disabledButtonAlpha() {
        return 0.3f;
    }
    /**
     * Skips null and empty parts and puts the delimiter only between kept parts; e.g. ("/", "a",
     * "", null, "b") gives "a/b", and no usable parts gives an empty string.
     */
    public static String stringJoin(String delimiter, String... parts) {
        StringBuffer builder = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part == null || part.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(delimiter);
            }
            builder.append(part);
        }
        return builder.toString();
    }
}

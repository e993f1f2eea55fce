package de.sylalix.sylalix.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.core.content.ContextCompat;

import de.sylalix.sylalix.App;

public class ImageHelper
{
    /**
     * RenderScript's blur intrinsic accepts radii above 0 up to 25, so 25 is the strongest blur.
     */
    public static int blurRadius = 25;

    /**
     * Creates a picture with blur effect
     * @param image Original picture
     * @return Blured picture
     */
    public static Bitmap blurredImage (Bitmap image)
    {
        // On any failure the input bitmap itself is returned, not a copy. BlurredTransformation
        // compares identity to decide whether to recycle.
        RenderScript rs = null;
        try
        {
            rs = RenderScript.create(App.getAppContext());

            // Create an Intrinsic Blur Script using the Renderscript
            Allocation allocationIn = Allocation.createFromBitmap(rs, image);
            // U8_4 matches the four bytes per pixel of the ARGB_8888 output.
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            theIntrinsic.setRadius(blurRadius);
            theIntrinsic.setInput(allocationIn);

            // Set the result bitmap to the allocation
            Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation allocationOut = Allocation.createFromBitmap(rs, outputBitmap);
            theIntrinsic.forEach(allocationOut);
            allocationOut.copyTo(outputBitmap);

            // After finishing everything, we destroy the Renderscript.
            rs.destroy();
            return outputBitmap;
        }
        catch(Exception e)
        {
            if (rs != null) rs.destroy();
            return image;
        }
    }

    /**
     * Set a tint color to a drawable
     * @param drawable Drawable to tint
     * @param colorResourceId Color resource id
     * @return The tinted drawable
     */
    public static Drawable colorTint (Drawable drawable, int colorResourceId)
    {
        // Changes and returns the same drawable instance. A null drawable throws.
        drawable.setColorFilter(ContextCompat.getColor(App.getAppContext(),colorResourceId), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Set a color mask to a bitmap
     * @param bitmap Bitmap to draw on
     * @param color int
     * @return Bitmap
     */
    public static Bitmap colorOverlay (Bitmap bitmap, int color)
    {
        // MULTIPLY darkens. BlurredTransformation passes black at alpha 76 of 255, about 30%.
        return colorOverlay(bitmap, color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Set a color mask to a bitmap
     * @param bitmap Bitmap to draw on
     * @param color int
     * @param mode PorterDuff.mode
     * @return Bitmap
     */
    public static Bitmap colorOverlay (Bitmap bitmap, int color, PorterDuff.Mode mode)
    {
        // Draws in place, so the bitmap must be mutable, and the same instance is returned.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, mode));
        canvas.drawPaint(paint);
        return bitmap;
    }


}

/*
 * Picasso transformation: blur, then darken with translucent black.
 */
package de.sylalix.sylalix.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.squareup.picasso.Transformation;

public class BlurredTransformation implements Transformation
{
    @Override
    public Bitmap transform (Bitmap source)
    {
        Bitmap result = ImageHelper.blurredImage(source);
        result = ImageHelper.colorOverlay(result, Color.argb(76, 0,0,0));

        // colorOverlay returns its input, so only a successful blur yields a new bitmap; Picasso
        // expects the replaced source recycled.
        if (result != source)
            source.recycle();
        return result;
    }

    @Override
    public String key ()
    {
        return "blurred()";
    }
}

// Stand-in for the Maps SDK's BitmapDescriptor: an image for a marker, either a bitmap or a drawable
// resource id that is decoded (with the map view's Context) when first needed.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private Bitmap decoded;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * Stand-in hook (no SDK member): the image to draw, decoding the resource on first use; null
     * when the resource can't be had (the map then draws its default dot).
     */
    public Bitmap getBitmap(Context context) {
        if (bitmap != null) {
            return bitmap;
        }
        if (decoded == null && context != null) {
            try {
                decoded = BitmapFactory.decodeResource(context.getResources(), resourceId);
                if (decoded == null) {
                    // Not a bitmap file (a shape or vector drawable): render it at its own size.
                    Drawable drawable = context.getDrawable(resourceId);
                    if (drawable != null) {
                        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
                        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
                        decoded = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        drawable.setBounds(0, 0, w, h);
                        drawable.draw(new Canvas(decoded));
                    }
                }
            } catch (Resources.NotFoundException e) {
                decoded = null;
            }
        }
        return decoded;
    }
}

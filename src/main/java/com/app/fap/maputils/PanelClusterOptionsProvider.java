/*
 * getClusterOptions receives a cluster's markers and draws a new bitmap on every call, sized in
 * density-independent pixels, with the marker count centred on it, and anchored on the cluster's
 * position.
 */
package com.app.fap.maputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.app.fap.R;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

/**
 * The icon of a cluster: a disc with the number of panels it holds.
 */
public class PanelClusterOptionsProvider implements ClusterOptionsProvider {

    private final Context context;

    public PanelClusterOptionsProvider(Context context) {
        this.context = context;
    }

    @Override
    public ClusterOptions getClusterOptions(List<Marker> markers) {
        float density = context.getResources().getDisplayMetrics().density;
        // 40 dp converted to pixels: at density 2.0 the bitmap is 80 × 80 pixels and the text
        // below is 14 × 2 = 28 pixels.
        int size = (int) (40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline down to centre the digits: with ascent −26 and descent 7 the baseline is 40 +
        // 9.5 = 49.5 in an 80-pixel bitmap.
        canvas.drawText(String.valueOf(markers.size()), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        // Anchor (0.5, 0.5) puts the disc's centre, not its bottom edge, on the cluster position.
        return new ClusterOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0.5f);
    }
}

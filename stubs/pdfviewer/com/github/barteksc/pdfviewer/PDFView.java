// Stand-in for com.github.barteksc.pdfviewer.PDFView: the PDF viewer library is not served here.
// A View that opens the named asset: if it is missing or not a PDF (no "%PDF-" at its start) it
// tells the onError listener; otherwise it counts the pages ("/Type /Page" objects), tells the
// onLoad listener and draws a plain white page with a border. It renders no PDF content.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    /**
     * Pages are counted by this regex, not by parsing the document as the library does, so pages
     * kept inside compressed object streams are missed; (?!s) leaves /Type /Pages nodes out.
     */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?!s)");

    private final Paint pagePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private int pageCount; // 0 while nothing is loaded

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
        pagePaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.DKGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    private void load(String assetName, OnErrorListener onError, OnLoadCompleteListener onLoad) {
        pageCount = 0;
        try {
            if (assetName == null || assetName.isEmpty()) {
                throw new IOException("no asset name");
            }
            String text;
            try (InputStream in = getContext().getAssets().open(assetName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            }
            if (!text.startsWith("%PDF-")) {
                throw new IOException("not a PDF: " + assetName);
            }
            int pages = 0;
            Matcher m = PAGE_OBJECT.matcher(text);
            while (m.find()) {
                pages++;
            }
            pageCount = Math.max(1, pages);
        } catch (IOException e) {
            invalidate();
            if (onError != null) {
                onError.onError(e);
            }
            return;
        }
        invalidate();
        if (onLoad != null) {
            onLoad.loadComplete(pageCount);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        // The first page, A4-shaped, as large as fits with a margin, centred.
        float margin = 16 * getResources().getDisplayMetrics().density;
        float maxW = getWidth() - 2 * margin;
        float maxH = getHeight() - 2 * margin;
        if (maxW <= 0 || maxH <= 0) {
            return;
        }
        float w = Math.min(maxW, maxH / 1.414f);
        float h = w * 1.414f;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        canvas.drawRect(left, top, left + w, top + h, pagePaint);
        canvas.drawRect(left, top, left + w, top + h, borderPaint);
    }

    /** What fromAsset gives: set listeners, then load(). */
    public class Configurator {
        /**
         * Holds only the asset name and two listeners; the library's Configurator also offers
         * options such as defaultPage and enableSwipe.
         */
        private final String assetName;
        private OnErrorListener onError;
        private OnLoadCompleteListener onLoad;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onError = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        /** Reads the asset now and calls the listeners before returning. */
        public void load() {
            // Runs synchronously here, whereas the library's load() decodes on a background task
            // and calls the listeners later, on the main thread.
            PDFView.this.load(assetName, onError, onLoad);
        }
    }
}

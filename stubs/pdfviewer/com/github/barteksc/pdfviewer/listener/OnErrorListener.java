// Stand-in for the PDF viewer library's error listener (the library is not served here): told when
// the asset PDFView was asked to open is missing or is not a PDF.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}

// Stand-in for the PDF viewer library's load listener (the library is not served here): told the
// page count once PDFView has opened a PDF.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}

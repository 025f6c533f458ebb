/*
 * Stand-in for Android's PdfRenderer, which has no implementation under Robolectric: a shadow that hands
 * the work to Apache PDFBox. It reads the document from the file descriptor, gives the page count and
 * each page's size in points, and draws a page scaled to fill the whole bitmap.
 */
package net.torberen.stanar.domacin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfCrtac {

    @RealObject private PdfRenderer renderer;
    private PDDocument dokument;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor ulaz) throws IOException {
        // The descriptor stays open; the caller closes it.
        dokument = Loader.loadPDF(new FileInputStream(ulaz.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() { return dokument.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int indeks) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, indeks));
    }

    @Implementation
    protected void close() throws IOException { dokument.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class Strana {
        private PdfCrtac pdf;
        private int indeks;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int indeks) {
            this.pdf = Shadow.extract(renderer);
            this.indeks = indeks;
        }

        private PDRectangle okvir() { return pdf.dokument.getPage(indeks).getMediaBox(); }

        @Implementation
        protected int getWidth() { return (int) okvir().getWidth(); }

        @Implementation
        protected int getHeight() { return (int) okvir().getHeight(); }

        @Implementation
        protected void render(Bitmap slika, Rect isjecak, Matrix transformacija, int nacin) throws IOException {
            // PDFBox clears what it draws on, so the page is drawn on a clear image first and then over
            // what the bitmap already holds, as the device's renderer does.
            int w = slika.getWidth(), h = slika.getHeight();
            BufferedImage strana = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = strana.createGraphics();
            g.setBackground(new Color(0, true));
            new PDFRenderer(pdf.dokument).renderPageToGraphics(indeks, g,
                w / okvir().getWidth(), h / okvir().getHeight());
            g.dispose();
            int[] pikseli = new int[w * h];
            slika.getPixels(pikseli, 0, w, 0, 0, w, h);
            BufferedImage crtez = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            crtez.setRGB(0, 0, w, h, pikseli, 0, w);
            crtez.createGraphics().drawImage(strana, 0, 0, null);
            crtez.getRGB(0, 0, w, h, pikseli, 0, w);
            slika.setPixels(pikseli, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() { }
    }
}

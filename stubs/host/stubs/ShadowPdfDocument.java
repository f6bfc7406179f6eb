/*
 * Plain stand-in for Android's PDF renderer (android.graphics.pdf.PdfDocument), which Robolectric lacks:
 * there the document has no native side and startPage fails with "document is closed!". This shadow
 * (robolectric.properties: shadows=stubs.ShadowPdfDocument) gives each page a Canvas that notes what is
 * drawn on it, and writeTo writes that as text: one line per drawText, "[imagen WxH]" per bitmap, and
 * "[pagina N]" where a page starts. It renders nothing; it covers only what Utiles.makePDF calls.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final StringBuilder dibujado = new StringBuilder();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        dibujado.append("[pagina ").append(info.getPageNumber()).append("]\n");
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                dibujado.append(text).append('\n');
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                dibujado.append("[imagen ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
            }
        };
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        out.write(dibujado.toString().getBytes(StandardCharsets.UTF_8));
    }
}

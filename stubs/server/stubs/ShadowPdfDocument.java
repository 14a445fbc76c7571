// Stand-in for the native side of android.graphics.pdf.PdfDocument, which has no backend under
// Robolectric (startPage throws "document is closed!"). Registered for every Robolectric run in
// robolectric.properties: pages are drawn on plain canvases, and writeTo writes, page by page,
// the texts drawn on them.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.shadow.api.Shadow.extract;

/**
 * Pages draw on bitmap canvases; finishPage keeps the texts drawn on each, and writeTo emits those
 * texts instead of a real PDF.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<String> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = extract(page.getCanvas());
        StringBuilder text = new StringBuilder("%Page " + (pages.size() + 1) + "\n");
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            text.append(canvas.getDrawnTextEvent(i).text).append('\n');
        }
        pages.add(text.toString());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        out.write("%PDF-1.4 (stand-in)\n".getBytes("UTF-8"));
        for (String page : pages) {
            out.write(page.getBytes("UTF-8"));
        }
    }

    /**
     * Empty, so unlike PdfDocument, pages can still be started after close.
     */
    @Implementation
    protected void close() {
    }
}

package kz.gov.quaberex.ades.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Geometry of the signature boxes on the appended visual-signature page.
 *
 * <p>Boxes stack downwards: each call to {@link #nextBottomY(float)} hands the next
 * box its bottom Y coordinate.
 */
public final class SignaturePageLayout {

    private final float x;
    private final float width;
    private final float margin;

    /** Y coordinate the next box's bottom edge is placed at; moves down with each box. */
    private float cursorBottomY;

    public SignaturePageLayout(float x, float topY, float width, float margin) {
        this.x = x;
        this.width = width;
        this.margin = margin;
        this.cursorBottomY = topY;
    }

    /** Layout for an A4 page: boxes start below the top edge and stack down. */
    public static SignaturePageLayout a4() {
        // The first box's bottom sits 150 points below the top of an A4 page, which is 842 points
        // high. Boxes run from x 40 to 370, inside the 595-point width.
        return new SignaturePageLayout(40f, 692f, 330f, 6f);
    }

    public float x() {
        return x;
    }

    public float width() {
        return width;
    }

    /**
     * Reserves space for the next box of {@code boxHeight} and returns its bottom Y.
     * Successive calls stack boxes downwards by {@code boxHeight + margin}.
     */
    public float nextBottomY(float boxHeight) {
        float bottom = cursorBottomY;
        // The cursor moves down by the box height plus the margin. With height 100 the first call
        // returns 692 and the next call returns 692 - 100 - 6 = 586.
        cursorBottomY = bottom - boxHeight - margin;
        return bottom;
    }

    /**
     * Appends an empty page for signatures and returns the new PDF bytes. The page takes
     * the last page's media box, or A4 if the document has no pages.
     */
    public static byte[] appendSignaturePage(byte[] pdf) throws AdesException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // The new page copies the size of the last page. A document with no pages gets A4.
            PDRectangle size = document.getNumberOfPages() > 0
                    ? document.getPage(document.getNumberOfPages() - 1).getMediaBox()
                    : PDRectangle.A4;
            document.addPage(new PDPage(size));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            // Failures from both loading and saving land here.
            throw new AdesException(AdesErrorCode.IO_ERROR, "Cannot append signature page", e);
        }
    }

    /** Zero-based index of the last page in the PDF. */
    public static int lastPageIndex(byte[] pdf) throws AdesException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // A document with no pages gives -1. Right after appendSignaturePage, this is the
            // index of the appended page.
            return document.getNumberOfPages() - 1;
        } catch (IOException e) {
            throw new AdesException(AdesErrorCode.IO_ERROR, "Cannot read PDF", e);
        }
    }
}

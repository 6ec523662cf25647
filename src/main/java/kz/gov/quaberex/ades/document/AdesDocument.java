package kz.gov.quaberex.ades.document;

import java.io.IOException;

/**
 * A document to sign, or a signed document, handed to and returned by the AdES services.
 */
public interface AdesDocument {

    /** The whole content of the document. */
    byte[] getBytes() throws IOException;

    /** The document name; may be {@code null}. */
    String getName();

    /** The kind of document; may be {@code null}. */
    MimeType getMimeType();
}

package kz.gov.quaberex.ades.document;

/**
 * An {@link AdesDocument} held in memory.
 */
public final class ByteArrayDocument implements AdesDocument {

    private final byte[] bytes;
    private final String name;
    private final MimeType mimeType;

    /**
     * @param bytes    the content; held by reference
     * @param name     the document name; may be {@code null}
     * @param mimeType the kind of document; may be {@code null}
     */
    public ByteArrayDocument(byte[] bytes, String name, MimeType mimeType) {
        this.bytes = bytes;
        this.name = name;
        this.mimeType = mimeType;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MimeType getMimeType() {
        return mimeType;
    }
}

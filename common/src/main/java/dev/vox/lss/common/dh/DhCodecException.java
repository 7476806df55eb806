/*
 * An IOException subtype whose Kind is fixed at construction and read back through kind(), with or
 * without an underlying cause.
 */
package dev.vox.lss.common.dh;

import java.io.IOException;

/** A codec, budget or assembly failure; callers branch on its kind. */
public final class DhCodecException extends IOException {
    public enum Kind {MALFORMED, RESOURCE_LIMIT, PROTOCOL_MISMATCH, UNSUPPORTED, EXPIRED, UNOWNED}

    private final Kind kind;

    public DhCodecException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public DhCodecException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    public Kind kind() { return kind; }
}

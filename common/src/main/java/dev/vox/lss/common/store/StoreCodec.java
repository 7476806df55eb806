/*
 * Compresses and decompresses on-disk store payloads with Zstd at one fixed level; decompression
 * needs the raw length that was recorded alongside the payload.
 */
package dev.vox.lss.common.store;

import com.github.luben.zstd.Zstd;

import java.io.IOException;

/** Zstd payload codec for the on-disk column stores. */
public final class StoreCodec {
    private final int level;

    public StoreCodec(int level) { this.level = level; }

    public byte[] compress(byte[] raw) { return Zstd.compress(raw, level); }

    public byte[] decompress(byte[] payload, int rawLength) throws IOException {
        byte[] raw = Zstd.decompress(payload, rawLength);
        // A payload that expands to any size other than the recorded one is reported as an
        // IOException rather than returned.
        if (raw.length != rawLength) throw new IOException("Stored payload decompressed to " + raw.length + " bytes, expected " + rawLength);
        return raw;
    }
}

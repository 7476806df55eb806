/*
 * Reads big-endian integers, booleans, byte runs and length-prefixed UTF-8 strings from the window
 * between offset and end of a byte array, advancing offset as it goes. Truncated or invalid data
 * throws MALFORMED, and lengths beyond a caller's bound throw RESOURCE_LIMIT. When the profile's
 * support flag is set, a string prefix counts UTF-16 units rather than bytes, so the byte length
 * is found by walking UTF-8 lead bytes. supportText does the same over a stream.
 */
package dev.vox.lss.common.dh;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Bounds-checked big-endian byte parser for DH payloads. */
final class DhInput {
    final byte[] bytes;
    int offset;
    final int end;

    DhInput(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    DhInput(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.end = offset + length;
    }

    int remaining() {
        return end - offset;
    }

    /**
     * Negative lengths are rejected too, so a negative prefix passed to take cannot move offset
     * backwards.
     */
    void require(int length) throws DhCodecException {
        if (length < 0 || length > remaining()) throw malformed("Truncated DH field");
    }

    int u8() throws DhCodecException {
        require(1);
        return bytes[offset++] & 0xFF;
    }

    boolean bool() throws DhCodecException {
        int value = u8();
        if (value > 1) throw malformed("Invalid boolean");
        return value == 1;
    }

    int u16() throws DhCodecException {
        return u8() << 8 | u8();
    }

    /**
     * The result is signed: a value with the top bit set, such as bytes FF FF FF FF, comes back as
     * -1.
     */
    int i32() throws DhCodecException {
        return u16() << 16 | u16();
    }

    long i64() throws DhCodecException {
        // The low half is masked so its sign bit does not fill the high half; bytes 00 00 00 01 FF
        // FF FF FF give 0x1FFFFFFFF.
        return (long) i32() << 32 | i32() & 0xFFFFFFFFL;
    }

    byte[] take(int length) throws DhCodecException {
        require(length);
        var result = Arrays.copyOfRange(bytes, offset, offset + length);
        offset += length;
        return result;
    }

    void exhausted() throws DhCodecException {
        if (remaining() != 0) throw malformed("Trailing DH bytes");
    }

    String string(DhProfile profile, int maximumBytes) throws DhCodecException {
        return string(profile, maximumBytes, u16());
    }

    String wideString(DhProfile profile, int maximumBytes) throws DhCodecException {
        return string(profile, maximumBytes, i32());
    }

    /**
     * Without support mode the prefix is a byte count. In support mode every UTF-16 unit takes at
     * least one UTF-8 byte, so the early unit check never rejects a string whose bytes would fit.
     */
    private String string(DhProfile profile, int maximumBytes, int units) throws DhCodecException {
        if (units < 0) throw malformed("Negative DH string length");
        int byteCount = units;
        if (units > maximumBytes) throw limit("DH string exceeds limit");
        if (profile.support()) {
            // The prefix counts UTF-16 units; walk the UTF-8 sequences to find the byte length.
            int cursor = offset;
            int consumedUnits = 0;
            while (consumedUnits < units) {
                if (cursor >= end) throw malformed("Truncated UTF-8 string");
                int first = bytes[cursor] & 0xff;
                int width = utfWidth(first);
                if (width == 0 || width > end - cursor) throw malformed("Invalid UTF-8 string");
                // A four-byte sequence encodes one supplementary character, which is two UTF-16
                // units; the letter a, the euro sign and U+1F600 take 1, 3 and 4 bytes but count
                // 1, 1 and 2 units.
                consumedUnits += width == 4 ? 2 : 1;
                cursor += width;
                if (cursor - offset > maximumBytes) throw limit("DH string exceeds byte limit");
            }
            // Only a final four-byte sequence with one unit left can overshoot the count.
            // Continuation bytes are not checked here; the decoder below rejects them.
            if (consumedUnits != units) throw malformed("UTF-16 prefix splits a surrogate pair");
            byteCount = cursor - offset;
        }
        require(byteCount);
        try {
            var result = utf8(bytes, offset, byteCount);
            // offset advances only after a successful decode.
            offset += byteCount;
            return result;
        } catch (CharacterCodingException e) {
            throw malformed("Invalid UTF-8 string");
        }
    }

    record Text(String value, int bytes) {
    }

    /** Reads a UTF-8 string of the given UTF-16 unit count, bounded by a byte limit, rejecting split surrogates. */
    static Text supportText(DataInputStream in, int units, int maximumBytes) throws IOException {
        // Reads byte by byte from the stream, and the overshoot check runs before anything is
        // written. A stream that ends early throws EOFException from readUnsignedByte. Text also
        // reports the number of bytes read.
        if (units < 0) throw malformed("Negative DH string length");
        if (units > maximumBytes) throw limit("DH string exceeds byte limit");
        var encoded = new ByteArrayOutputStream(Math.min(units, 256));
        int consumedUnits = 0;
        while (consumedUnits < units) {
            int first = in.readUnsignedByte();
            int width = utfWidth(first);
            if (width == 0) throw malformed("Invalid UTF-8 string");
            if (width > maximumBytes - encoded.size()) throw limit("DH string exceeds byte limit");
            consumedUnits += width == 4 ? 2 : 1;
            if (consumedUnits > units) throw malformed("UTF-16 prefix splits a surrogate pair");
            encoded.write(first);
            for (int i = 1; i < width; ++i) encoded.write(in.readUnsignedByte());
        }
        var buffer = encoded.toByteArray();
        try {
            return new Text(utf8(buffer, 0, buffer.length), buffer.length);
        } catch (CharacterCodingException e) {
            throw malformed("Invalid UTF-8 string");
        }
    }

    /**
     * Lead bytes 00 to 7F, C2 to DF, E0 to EF and F0 to F4 give widths 1 to 4; continuation bytes,
     * C0, C1 and F5 to FF give 0.
     */
    private static int utfWidth(int first) {
        return first < 0x80 ? 1 : first >= 0xc2 && first <= 0xdf ? 2 : first >= 0xe0 && first <= 0xef ? 3
                : first >= 0xf0 && first <= 0xf4 ? 4 : 0;
    }

    /**
     * REPORT makes malformed input throw instead of being replaced.
     */
    private static String utf8(byte[] buffer, int start, int length) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(buffer, start, length)).toString();
    }

    static DhCodecException malformed(String message) {
        return new DhCodecException(DhCodecException.Kind.MALFORMED, message);
    }

    static DhCodecException limit(String message) {
        return new DhCodecException(DhCodecException.Kind.RESOURCE_LIMIT, message);
    }
}

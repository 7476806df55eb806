package dev.vox.lss.common.dh;

public final class DhProtocolDiscovery {
    private DhProtocolDiscovery() {}

    public static int version(byte[] frame) throws DhCodecException {
        // At least 4 bytes are required because advertised() also reads the kind from bytes 2-3.
        if (frame.length < 4) throw DhInput.malformed("Truncated DH header");
        return ((frame[0] & 255) << 8) | (frame[1] & 255);
    }

    /**
     * Resolves the profile a handshake frame advertises. Yields null when the kind is not a handshake
     * kind, the version is unknown, or a protocol 15 frame does not decode under exactly one profile.
     */
    public static DhProfile advertised(byte[] frame) throws DhCodecException {
        int version = version(frame);
        int kind = ((frame[2] & 255) << 8) | (frame[3] & 255);
        // Only kinds 1, 2 and 4 count as handshake frames.
        if (kind != 1 && kind != 2 && kind != 4) return null;
        if (version == 16) {
            // A version 16 frame must decode strictly; a failure throws instead of returning null.
            new DhProtocolCodec(DhProfile.OFFICIAL_16, DhLimits.DEFAULT).decode(frame);
            return DhProfile.OFFICIAL_16;
        }
        if (version != 15) return null;
        DhProfile found = null;
        // Protocol 15 frames are tried under both profiles. A profile that throws is ruled out,
        // and a frame that both accept is ambiguous and yields null.
        for (DhProfile profile : new DhProfile[] {DhProfile.OFFICIAL_15, DhProfile.SUPPORT_15}) try {
            new DhProtocolCodec(profile, DhLimits.DEFAULT).decode(frame);
            if (found != null) return null;
            found = profile;
        } catch (DhCodecException ignored) {}
        return found;
    }
}

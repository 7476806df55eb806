package dev.vox.lss.networking.server;

/** One per running server: which saved chunks changed, and which columns wait for an LOD resend. */
public final class RequestProcessingService {
    private final DirtyContentFilter dirtyContentFilter = new DirtyContentFilter();
    private final DirtyTracker dirtyTracker = new DirtyTracker();

    public DirtyContentFilter getDirtyContentFilter() { return dirtyContentFilter; }

    public DirtyTracker getDirtyTracker() { return dirtyTracker; }
}

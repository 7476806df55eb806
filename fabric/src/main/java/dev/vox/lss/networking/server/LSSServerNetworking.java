package dev.vox.lss.networking.server;

/** Server side of LSS: the request service exists from server start to server stop. */
public final class LSSServerNetworking {
    private static volatile RequestProcessingService requestService;

    private LSSServerNetworking() {}

    public static void start() { requestService = new RequestProcessingService(); }

    public static void stop() { requestService = null; }

    /** Null while no server runs. */
    public static RequestProcessingService getRequestService() { return requestService; }
}

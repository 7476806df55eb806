// Stand-in for NeoForge's HandlerThread: where a payload's handler runs, the client thread or the network thread.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread { MAIN, NETWORK }

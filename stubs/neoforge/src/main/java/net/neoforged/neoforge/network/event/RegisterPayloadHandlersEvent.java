// Stand-in for NeoForge's RegisterPayloadHandlersEvent: posted on each mod bus at start for the mod's payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /** The stand-in never compares versions with a server, so the version is not kept. */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(); }
}

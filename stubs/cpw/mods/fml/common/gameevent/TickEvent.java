// Stand-in for FML's cpw.mods.fml.common.gameevent.TickEvent: start and end of server and client ticks.
package cpw.mods.fml.common.gameevent;

import cpw.mods.fml.common.eventhandler.Event;

/** A tick event with its phase. */
public class TickEvent extends Event {

    public final Phase phase;

    /**
     * FML's constructor also takes the tick type and side.
     */
    public TickEvent(final Phase phase) {
        this.phase = phase;
    }

    /** Start or end of the tick. */
    public enum Phase {
        START, END
    }

    /** A server tick. */
    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(final Phase phase) {
            super(phase);
        }
    }

    /** A client tick. */
    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(final Phase phase) {
            super(phase);
        }
    }
}

// Stand-in for FML's cpw.mods.fml.common.eventhandler.Event: base of bus events.
package cpw.mods.fml.common.eventhandler;

/** An event posted on an {@link EventBus}. */
public class Event {
}

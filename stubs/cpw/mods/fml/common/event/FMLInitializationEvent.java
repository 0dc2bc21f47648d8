// Stand-in for FML's cpw.mods.fml.common.event.FMLInitializationEvent: a mod's initialisation.
package cpw.mods.fml.common.event;

/** Initialisation. */
public class FMLInitializationEvent {
}

// Stand-in for FML's cpw.mods.fml.common.event.FMLPostInitializationEvent: a mod's post-initialisation.
package cpw.mods.fml.common.event;

/** Post-initialisation. */
public class FMLPostInitializationEvent {
}

// Stand-in for FML's cpw.mods.fml.common.event.FMLPreInitializationEvent: a mod's pre-initialisation.
package cpw.mods.fml.common.event;

import java.io.File;

/** Pre-initialisation, with the config file suggested for the mod. */
public class FMLPreInitializationEvent {

    private final File suggestedConfig;

    public FMLPreInitializationEvent(final File suggestedConfig) {
        this.suggestedConfig = suggestedConfig;
    }

    public File getSuggestedConfigurationFile() {
        return suggestedConfig;
    }
}

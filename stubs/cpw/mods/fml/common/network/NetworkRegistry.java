// Stand-in for FML's cpw.mods.fml.common.network.NetworkRegistry: creates network channels.
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

/** Makes the mods' channels. */
public enum NetworkRegistry {
    INSTANCE;

    public SimpleNetworkWrapper newSimpleChannel(final String name) {
        return new SimpleNetworkWrapper(name);
    }
}

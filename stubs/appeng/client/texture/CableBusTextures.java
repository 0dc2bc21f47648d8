// Stand-in for AE2's appeng.client.texture.CableBusTextures: textures of cable bus parts.
package appeng.client.texture;

import net.minecraft.util.IIcon;

/** Part textures; nothing is drawn here, so none is registered. */
public enum CableBusTextures {
    PartMonitorSidesStatus, PartStorageSides, PartMonitorBack, PartStorageBack;

    public IIcon getIcon() {
        return null;
    }
}

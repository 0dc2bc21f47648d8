// Stand-in for AE2's appeng.client.texture.CableBusTextures: textures of cable bus parts.
package appeng.client.texture;

import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;

/** Part textures, registered from the block texture map. */
public enum CableBusTextures {
    PartMonitorSidesStatus, PartStorageSides, PartMonitorBack, PartStorageBack;

    private IIcon icon;

    public void registerIcon(final IIconRegister map) {
        icon = map.func_94245_a("appliedenergistics2:" + name());
    }

    public IIcon getIcon() {
        return icon;
    }
}

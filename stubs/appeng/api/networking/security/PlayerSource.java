// Stand-in for AE2's appeng.api.networking.security.PlayerSource: a storage action caused by a player.
package appeng.api.networking.security;

import net.minecraft.entity.player.EntityPlayer;

/** An action caused by a player, through a machine. */
public class PlayerSource extends BaseActionSource {
    public final EntityPlayer player;

    public PlayerSource(final EntityPlayer player, final IActionHost via) {
        this.player = player;
    }
}

// Stand-in for Minecraft's net.minecraft.entity.player.EntityPlayerMP: a player on the server with its connection.
package net.minecraft.entity.player;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.world.World;

/** A server player; {@link #field_71135_a} is its connection's handler. */
public class EntityPlayerMP extends EntityPlayer {

    /**
     * Created with the player in this stub; in Minecraft the login's handler assigns it.
     */
    public final NetHandlerPlayServer field_71135_a = new NetHandlerPlayServer(this);

    public EntityPlayerMP(final World world, final String name) {
        super(world, name);
    }
}

// Stand-in for Minecraft's net.minecraft.network.NetHandlerPlayServer: a player's server-side connection handler.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;

/** The server side of a player's connection. */
public class NetHandlerPlayServer {

    public final EntityPlayerMP field_147369_b;

    public NetHandlerPlayServer(final EntityPlayerMP player) {
        field_147369_b = player;
    }
}

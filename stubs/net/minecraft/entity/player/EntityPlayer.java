// Stand-in for Minecraft's net.minecraft.entity.player.EntityPlayer: a named player who receives chat.
package net.minecraft.entity.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

/** A player: its name and the chat messages sent to it, in order. */
public abstract class EntityPlayer extends EntityLivingBase implements ICommandSender {

    public final List<IChatComponent> chatMessages = new CopyOnWriteArrayList<>();
    private final String name;

    public EntityPlayer(final World world, final String name) {
        super(world);
        this.name = name;
    }

    @Override
    public void func_145747_a(final IChatComponent message) {
        chatMessages.add(message);
    }
}

// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the running server, its commands and its tick loop.
package net.minecraft.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;


import net.minecraft.command.ICommandManager;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

import org.apache.logging.log4j.LogManager;

/** The server: made once per run (it registers itself), runs commands and ticks the worlds. */
public class MinecraftServer implements ICommandSender {

    private static MinecraftServer instance;

    private final ServerCommandManager commands = new ServerCommandManager();
    private volatile boolean running = true;
    private int tickCounter;

    public MinecraftServer() {
        instance = this;
    }

    public static MinecraftServer func_71276_C() {
        return instance;
    }

    public ICommandManager func_71187_D() {
        return commands;
    }

    /** One server tick: START event, the worlds' tiles, END event, then the clocks advance. */
    public void tick() {
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (WorldServer world : DimensionManager.getWorlds()) {
            world.func_72939_s();
        }
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        tickCounter++;
        for (WorldServer world : DimensionManager.getWorlds()) {
            world.func_72835_b();
        }
    }

    public int func_71259_af() {
        return tickCounter;
    }

    public void func_71263_m() {
        running = false;
    }

    public boolean func_71278_l() {
        return running;
    }

    /** Chat to the server goes to the log. */
    @Override
    public void func_145747_a(final IChatComponent message) {
        LogManager.getLogger("Minecraft").info(message.func_150260_c());
    }
}

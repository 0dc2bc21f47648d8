// Stand-in for FML's cpw.mods.fml.common.event.FMLServerStartingEvent: the server is starting; mods add commands.
package cpw.mods.fml.common.event;

import net.minecraft.command.ICommand;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.server.MinecraftServer;

/** The server is starting. */
public class FMLServerStartingEvent {

    private final MinecraftServer server;

    public FMLServerStartingEvent(final MinecraftServer server) {
        this.server = server;
    }

    /** Adds the command to the server's command manager. */
    public void registerServerCommand(final ICommand command) {
        ((ServerCommandManager) server.func_71187_D()).func_71560_a(command);
    }
}

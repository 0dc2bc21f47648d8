// Stand-in for Minecraft's net.minecraft.command.ICommand: a server command.
package net.minecraft.command;

import java.util.List;

/** A command: name, usage, execution and tab completion. */
public interface ICommand {

    String func_71517_b();

    String func_71518_a(ICommandSender sender);

    void func_71515_b(ICommandSender sender, String[] args);

    List<String> func_71516_a(ICommandSender sender, String[] args);
}

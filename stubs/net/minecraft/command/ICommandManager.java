// Stand-in for Minecraft's net.minecraft.command.ICommandManager: runs command lines.
package net.minecraft.command;

/** Runs command lines. */
public interface ICommandManager {

    /** Runs the command line for the sender; 1 when it ran, 0 when it failed. */
    int func_71556_a(ICommandSender sender, String line);
}

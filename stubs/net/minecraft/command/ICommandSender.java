// Stand-in for Minecraft's net.minecraft.command.ICommandSender: who runs a command and gets the replies.
package net.minecraft.command;

import net.minecraft.util.IChatComponent;

/** Sends commands and receives chat replies. */
public interface ICommandSender {

    void func_145747_a(IChatComponent message);
}

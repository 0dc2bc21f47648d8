// Stand-in for Minecraft's net.minecraft.command.CommandException: a command failed; the message is told to the sender.
package net.minecraft.command;

/** A failed command: a translation key (or text) and its arguments. */
public class CommandException extends RuntimeException {

    private final Object[] args;

    public CommandException(final String message, final Object... args) {
        super(message);
        this.args = args;
    }

    public Object[] func_74844_a() {
        return args;
    }
}

// Stand-in for Minecraft 1.20.1's CommandSourceStack, under the names the mod calls: who typed a
// command, with a permission level, and where its feedback is printed.
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {

    private final int permissionLevel;
    private final PrintStream output;

    public CommandSourceStack(int permissionLevel, PrintStream output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** Whether the source's permission level is at least the given one. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** Success feedback; the console prints it whether or not it is also sent to operators. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.println(message.get().getString());
    }

    /** Failure feedback. */
    public void m_81352_(Component message) {
        output.println(message.getString());
    }
}

// Stand-in for Brigadier's CommandDispatcher (the real one ships with the Minecraft server): holds
// the registered literal trees and runs a typed line against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {

    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Each word walks one child; a line that ends on no runnable node is refused. */
    public int execute(String line, S source) {
        LiteralArgumentBuilder<S> node = root;
        for (String word : line.trim().split(" +")) {
            node = node.child(word, source);
            if (node == null) {
                throw new IllegalArgumentException("Unknown command: " + line);
            }
        }
        if (node.getCommand() == null) {
            throw new IllegalArgumentException("Incomplete command: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}

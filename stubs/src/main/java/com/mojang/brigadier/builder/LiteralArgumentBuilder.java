// Stand-in for Brigadier's LiteralArgumentBuilder (the real one ships with the Minecraft server):
// one literal word of a command tree, which also serves as its node once registered.
package com.mojang.brigadier.builder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public class LiteralArgumentBuilder<S> {

    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> children = new HashMap<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        children.put(child.literal, child);
        return this;
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** The child named by the word, or null when there is none that the source may use. */
    public LiteralArgumentBuilder<S> child(String word, S source) {
        LiteralArgumentBuilder<S> child = children.get(word);
        return child != null && child.requirement.test(source) ? child : null;
    }

    public Command<S> getCommand() {
        return command;
    }
}

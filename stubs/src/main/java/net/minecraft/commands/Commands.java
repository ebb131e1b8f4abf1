// Stand-in for Minecraft 1.20.1's Commands, under the name the mod calls: builds literal nodes.
package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class Commands {

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }
}

// Stand-in for Minecraft 1.20.1's Component, under the name the mod calls: a plain text message.
package net.minecraft.network.chat;

public interface Component {

    String getString();

    static Component m_237113_(String text) {
        return () -> text;
    }
}

// Stand-in for Forge's ModList: the mods the server loaded, filled by the server from each jar's
// META-INF/mods.toml.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {

    private static final ModList INSTANCE = new ModList();

    private final List<IModInfo> mods = new CopyOnWriteArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}

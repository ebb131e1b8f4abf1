// Stand-in for the Minecraft 1.20.1 dedicated server running Forge 47: not the real server. It
// loads the mods in ./mods, posts their events, and runs 20 ticks a second on the "Server thread",
// each tick being one run() of this class, with the console lines typed on standard input run
// inside the ticks.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.IModInfo;

public class Main implements Runnable {

    // As on a real server, the game and the loader are mods too, listed before those of ./mods.
    static {
        ModList.get().getMods().add(new ModInfo("minecraft", "Minecraft"));
        ModList.get().getMods().add(new ModInfo("forge", "Forge"));
    }

    public final EventBus bus = new EventBus();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Console lines typed since the last tick. */
    public final Queue<String> console = new ConcurrentLinkedQueue<>();

    private final PrintStream output;
    private final CommandSourceStack source;

    /** The console's feedback, from a source of permission level 4, goes to the output. */
    public Main(PrintStream output) {
        this.output = output;
        this.source = new CommandSourceStack(4, output);
    }

    public static void main(String[] args) throws Exception {
        Main server = new Main(System.out);
        server.load(new File("mods"));
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(
                task -> new Thread(task, "Server thread"));
        thread.scheduleAtFixedRate(server, 0, 50, TimeUnit.MILLISECONDS);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            server.console.add(line);
        }
        // One more tick runs what was queued; shutting down ends the periodic ticks.
        thread.execute(server);
        thread.shutdown();
    }

    /**
     * Loads every jar of the folder into one class loader, adds the mods of each jar's mods.toml
     * to ModList after Minecraft and Forge, constructs each @Mod class of those jars, registers
     * each FORGE-bus subscriber and posts RegisterCommandsEvent.
     */
    public void load(File folder) throws Exception {
        File[] jars = Objects.requireNonNullElse(
                folder.listFiles((dir, name) -> name.endsWith(".jar")), new File[0]);
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, Main.class.getClassLoader());
        for (File file : jars) {
            try (JarFile jar = new JarFile(file)) {
                // A jar without a mods.toml is a library: on the class path, but no mod.
                JarEntry toml = jar.getJarEntry("META-INF/mods.toml");
                if (toml == null) {
                    continue;
                }
                readModsToml(new BufferedReader(new InputStreamReader(
                        jar.getInputStream(toml), StandardCharsets.UTF_8)));
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    Class<?> type = Class.forName(
                            name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                    if (type.isAnnotationPresent(Mod.class)) {
                        type.getDeclaredConstructor().newInstance();
                    }
                    if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                        bus.register(type);
                    }
                }
            }
        }
        bus.post(new RegisterCommandsEvent(dispatcher));
        output.println("Loaded " + ModList.get().getMods().size() + " mod(s) from " + jars.length
                + " jar(s); type commands, end the input to stop");
    }

    /** Adds the modId and displayName of each [[mods]] table to ModList. */
    public static void readModsToml(BufferedReader toml) throws IOException {
        Map<String, String> mod = null;
        for (String line = toml.readLine(); ; line = toml.readLine()) {
            String text = line == null ? "[" : line.trim();
            if (text.startsWith("[")) {
                if (mod != null && mod.containsKey("modId")) {
                    ModList.get().getMods().add(new ModInfo(
                            mod.get("modId"), mod.getOrDefault("displayName", mod.get("modId"))));
                }
                if (line == null) {
                    return;
                }
                mod = text.equals("[[mods]]") ? new HashMap<>() : null;
            } else if (mod != null && text.contains("=")) {
                String[] pair = text.split("=", 2);
                String value = pair[1].trim();
                if (value.startsWith("\"")) {
                    value = value.substring(1, value.indexOf('"', 1));
                }
                mod.put(pair[0].trim(), value);
            }
        }
    }

    /** One tick: ServerTickEvent START, the console lines typed since the last tick, END. */
    @Override
    public void run() {
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (String line; (line = console.poll()) != null; ) {
            try {
                dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
            } catch (RuntimeException exception) {
                output.println(exception.getMessage());
            }
        }
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    private record ModInfo(String modId, String displayName) implements IModInfo {

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}

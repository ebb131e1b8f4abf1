package melnevan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

import lagmods.heavylag.HeavyLag;
import net.minecraft.server.Main;

/** The stand-in server, started as an operator starts it, with the packaged mod in its mods/. */
class LoadIT {

    private static final Path RUN = Path.of("target", "load-run");

    // Job 1: it finds the packaged mod.
    @Test
    void serverLoadsTheModJarAndItsCommand() throws Exception {
        String output = server("-Dheavylag.lagMs=0", "melnevan status");
        assertTrue(output.contains("Status: STOPPED"), output);
    }

    // Job 4 with a mod jar, whose name here carries the loader's id as well as the mod's.
    @Test
    void modJarIsChargedToItsModNotToTheLoaderInItsName() throws Exception {
        Files.createDirectories(RUN.resolve("mods"));
        try (JarOutputStream jar = new JarOutputStream(
                Files.newOutputStream(RUN.resolve("mods/heavylag-forge-1.0.jar")))) {
            jar.putNextEntry(new JarEntry("META-INF/mods.toml"));
            jar.write("[[mods]]\nmodId=\"heavylag\"\ndisplayName=\"Heavy Lag\"\n"
                    .getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("lagmods/heavylag/HeavyLag.class"));
            jar.write(HeavyLag.class.getResourceAsStream("HeavyLag.class").readAllBytes());
        }
        String output = server("-Dheavylag.lagMs=60", "melnevan start", "melnevan stop");
        assertTrue(output.contains("| MOD: Heavy Lag [heavylag] | CLASS: HeavyLag"), output);
    }

    /** Runs the server with the JVM option, typing each line half a second after the last. */
    private static String server(String option, String... lines) throws Exception {
        Files.createDirectories(RUN.resolve("mods"));
        Files.copy(location(MelneVanAnalyzer.class), RUN.resolve("mods/tickhunter.jar"),
                StandardCopyOption.REPLACE_EXISTING);

        Process server = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), option,
                "-cp", location(Main.class).toString(), Main.class.getName())
                .directory(RUN.toFile())
                .redirectErrorStream(true)
                .start();
        try (OutputStream console = server.getOutputStream()) {
            for (String line : lines) {
                console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                console.flush();
                Thread.sleep(500);
            }
        }
        return new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Path location(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}

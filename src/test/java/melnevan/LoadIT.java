package melnevan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import net.minecraft.server.Main;

/** Job 1: the stand-in server, started as an operator starts it, finds the packaged mod. */
class LoadIT {

    @Test
    void serverLoadsTheModJarAndItsCommand() throws Exception {
        Path run = Path.of("target", "load-run");
        Files.createDirectories(run.resolve("mods"));
        Files.copy(location(MelneVanAnalyzer.class), run.resolve("mods/tickhunter.jar"),
                StandardCopyOption.REPLACE_EXISTING);

        Process server = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", location(Main.class).toString(), Main.class.getName())
                .directory(run.toFile())
                .redirectErrorStream(true)
                .start();
        server.getOutputStream().write("melnevan status\n".getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().close();
        String output = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(output.contains("Status: STOPPED"), output);
    }

    private static Path location(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}

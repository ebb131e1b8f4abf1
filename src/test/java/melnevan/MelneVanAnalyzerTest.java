/*
 * Runs the analyzer inside an in-process server whose event bus and command dispatcher the tests
 * fill by hand, then drives it tick by tick. A console line is queued, and the next tick runs it
 * between the START and END tick events, so the analyzer's commands and the lag classes' sleeps
 * land in the same ticks it measures. All tests share static state: the server, its captured
 * output, the analyzer's own statistics and each lag class's lagMs, which a test raises for one
 * tick and sets back to 0. Private members of the analyzer are reached by reflection to test its
 * bands and scores directly.
 */
package melnevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lagmods.heavylag.HeavyLag;
import lagmods.lightlag.LightLag;
import lagmods.plain.forge.PlainLag;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Drives the mod as the host joins it: its handlers on the host's event bus, its commands typed on
 * the console and run inside a tick, each tick run on one thread that plays the server thread.
 * Status is also asked by a level 0 source between ticks, so that asking adds no tick time.
 */
class MelneVanAnalyzerTest {

    /**
     * Both the server's console source and PLAYER print here with autoflush on, and each helper
     * resets it first, so a returned string holds only that call's feedback.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    /**
     * The server is never loaded from a mods folder; loadMods fills its bus and dispatcher
     * directly, and its console source has permission level 4.
     */
    private static final Main SERVER =
            new Main(new PrintStream(CONSOLE, true, StandardCharsets.UTF_8));
    private static final ExecutorService SERVER_THREAD = Executors.newSingleThreadExecutor();
    /**
     * Level 0, so any command node that requires a higher level is hidden from this source and the
     * dispatcher throws instead of running it.
     */
    private static final CommandSourceStack PLAYER =
            new CommandSourceStack(0, new PrintStream(CONSOLE, true, StandardCharsets.UTF_8));

    @BeforeAll
    static void loadMods() throws Exception {
        // Initializing SERVER has already run Main's static block, so these two mods follow
        // minecraft and forge in ModList; PlainLag gets no entry, leaving only its package to name
        // an owner.
        Main.readModsToml(new BufferedReader(new StringReader(
                "[[mods]]\nmodId=\"heavylag\"\ndisplayName=\"Heavy Lag\"\n"
                        + "[[mods]]\nmodId=\"lightlag\"\ndisplayName=\"Light Lag\"\n")));
        // The bus calls handlers in registration order, so for every event the analyzer's handlers
        // run before those of the three lag classes.
        SERVER.bus.register(MelneVanAnalyzer.class);
        SERVER.bus.register(HeavyLag.class);
        SERVER.bus.register(LightLag.class);
        SERVER.bus.register(PlainLag.class);
        // Posted after registration so the analyzer's handler adds the melnevan commands to this
        // dispatcher.
        SERVER.bus.post(new RegisterCommandsEvent(SERVER.dispatcher));
    }

    @AfterEach
    void stopAnalyzer() throws Exception {
        // The analyzer's state outlives each test, so stopping here makes the next test begin
        // STOPPED; when a test has already stopped it, this only prints that it is not running.
        console("melnevan stop");
    }

    // Job 2
    @Test
    void startAnswersOperatorsOnly() throws Exception {
        assertTrue(console("melnevan start").contains("Analysis started"));
        assertTrue(console("melnevan start").contains("Analyzer is already running"));

        // Run on the test thread rather than in a tick, so the dispatcher's exception reaches the
        // test instead of being printed by Main.run.
        assertThrows(IllegalArgumentException.class,
                () -> SERVER.dispatcher.execute("melnevan start", PLAYER));
        assertThrows(IllegalArgumentException.class,
                () -> SERVER.dispatcher.execute("melnevan stop", PLAYER));
        assertTrue(status().contains("Status: RUNNING"));
    }

    // Job 3; the tick in which start runs began before it, so it is not counted.
    @Test
    void statusCountsTheTicksOfTheRun() throws Exception {
        assertTrue(status().contains("Status: STOPPED"));
        console("melnevan start");
        tick();
        String status = status();
        assertTrue(status.contains("Ticks: §f1\n") && status.contains("Lag ticks: §c0\n"), status);

        // HeavyLag sleeps at both START and END, so this tick takes about 200 ms.
        HeavyLag.lagMs = 100;
        tick();
        HeavyLag.lagMs = 0;
        status = status();
        assertTrue(status.contains("Ticks: §f2\n") && status.contains("Lag ticks: §c1\n"), status);
    }

    // Job 4
    @Test
    void measuringChargesLagTicksToTheirOwners() throws Exception {
        console("melnevan start");
        tick();
        // The start line ran in the first console tick, which is not counted, so the three ticks
        // here are the ones analyzed and two of them lag.
        HeavyLag.lagMs = 300;
        tick();
        HeavyLag.lagMs = 0;
        PlainLag.lagMs = 300;
        tick();
        PlainLag.lagMs = 0;

        String report = report();
        assertTrue(report.contains("Analyzed ticks: 3\nLag ticks: 2\n"), report);
        assertTrue(report.contains("Captured lag spikes: 2\n"), report);
        // Owners by package name and by the first three package segments, where "forge" in the
        // package does not make Forge the owner; the JDK, Minecraft and Forge frames below them
        // are left out.
        String ranking = section(report, "MOD RANKING", "CLASS / ENTITY RANKING");
        assertTrue(ranking.contains(" Heavy Lag [heavylag]\n"), ranking);
        assertTrue(ranking.contains(" lagmods.plain.forge\n"), ranking);
        // Fails on any ranking line such as "#3 Minecraft", "#1 Forge" or "#2 java".
        assertFalse(Pattern.compile("#\\d+ (Minecraft|Forge|java)").matcher(ranking).find(),
                ranking);
    }

    // Job 5
    @Test
    void stopWritesTheReport() throws Exception {
        console("melnevan start");
        String feedback = console("melnevan stop");
        assertTrue(feedback.contains("Analysis stopped"), feedback);
        // The path comes from the "Report: " line of the stop feedback.
        assertTrue(Files.isRegularFile(reportPath(feedback)), feedback);
    }

    @Test
    void stopSaysWhyItWroteNoReport() throws Exception {
        assertTrue(console("melnevan stop").contains("Analyzer is not running"));

        // The analyzer is expected to write into melnevan-reports, so a regular file put at that
        // path is meant to make report creation fail; an existing directory is moved aside under a
        // nanoTime suffix rather than deleted.
        Path reports = Path.of("melnevan-reports");
        if (Files.exists(reports)) {
            Files.move(reports, Path.of("melnevan-reports-" + System.nanoTime()));
        }
        Files.createFile(reports);
        try {
            console("melnevan start");
            String feedback = console("melnevan stop");
            assertTrue(feedback.contains("Analysis stopped"), feedback);
            assertTrue(feedback.contains("Failed to create report"), feedback);
        } finally {
            // Removed even when an assertion fails, so later tests can write their reports.
            Files.delete(reports);
        }
    }

    // Job 6
    @Test
    void reportNamesTheWorstModFirst() throws Exception {
        console("melnevan start");
        // Three ticks of 300 ms in each phase give HeavyLag three spikes; the one 150 ms tick of
        // LightLag gives it one, so HeavyLag should rank first.
        HeavyLag.lagMs = 300;
        tick();
        tick();
        tick();
        HeavyLag.lagMs = 0;
        LightLag.lagMs = 150;
        tick();
        LightLag.lagMs = 0;

        String report = report();
        String verdict = section(report, "FINAL VERDICT", "OTHER SUSPECTED MODS");
        assertTrue(verdict.contains("MOST LIKELY LAG SOURCE:\n\nHeavy Lag [heavylag]\n"), verdict);
        assertTrue(verdict.contains("\nHeavyLag\nMethod: onTick\n"), verdict);
        assertTrue(verdict.contains("Temporarily disable Heavy Lag and test"), verdict);
        String others = section(report, "OTHER SUSPECTED MODS", "IMPORTANT");
        assertTrue(others.contains("#2 Light Lag [lightlag]\n"), others);

        String developer = section(report, "DEVELOPER INFORMATION", "END REPORT");
        assertTrue(developer.contains("#1 Heavy Lag [heavylag]\n"), developer);
        assertTrue(developer.contains("#2 Light Lag [lightlag]\n"), developer);
        String spikes = section(developer, "PRIMARY SPIKE SUSPECTS", "PRIMARY CLASSES");
        assertTrue(spikes.contains("Heavy Lag [heavylag] = 3 spikes"), spikes);
        assertTrue(spikes.contains("Light Lag [lightlag] = 1 spikes"), spikes);
        assertTrue(developer.contains("lagmods.lightlag.LightLag.onTick(LightLag.java"), developer);
    }

    @Test
    void performanceBandFollowsTheLagTickShare() throws Exception {
        // One lagging tick out of 10, out of 40, and none out of 2 give lag tick shares of 10%,
        // 2.5% and 0%.
        assertTrue(run(10, 100).contains("OVERALL PERFORMANCE: CRITICAL\n"));
        assertTrue(run(40, 100).contains("OVERALL PERFORMANCE: UNSTABLE\n"));
        String idle = run(2, 0);
        assertTrue(idle.contains("OVERALL PERFORMANCE: GOOD\n"), idle);
        assertTrue(idle.contains("NO CLEAR MOD SUSPECT FOUND"), idle);
    }

    @Test
    void riskBandsAtTheirEdges() throws Exception {
        // The pairs straddle edges: 100 of 333 is 30.03% but 100 of 334 is 29.94%; 39 of 79 is
        // 49.4% against 1 of 2 at 50%; 9 of 46 is 19.6% against 1 of 5 at 20%; 40 and 10 of 1000
        // are also checked.
        assertEquals("CRITICAL", risk(100, 333));
        assertEquals("HIGH", risk(100, 334));
        assertEquals("HIGH", risk(40, 1000));
        assertEquals("HIGH", risk(1, 2));
        assertEquals("MEDIUM", risk(39, 79));
        assertEquals("MEDIUM", risk(10, 1000));
        assertEquals("MEDIUM", risk(1, 5));
        assertEquals("LOW", risk(9, 46));
    }

    @Test
    @SuppressWarnings("unchecked")
    void confidenceBandsAtTheirEdges() throws Exception {
        assertEquals("HIGH", invoke("getConfidenceLevel", double.class, 65.0));
        assertEquals("MEDIUM", invoke("getConfidenceLevel", double.class, 64.99));
        assertEquals("MEDIUM", invoke("getConfidenceLevel", double.class, 30.0));
        assertEquals("LOW", invoke("getConfidenceLevel", double.class, 29.99));

        // 60 of 200 lag samples in all, 60 of its 150 samples: 13.5 + 14 + 12.
        Object suspect = modStats(60, 150);
        // A null owner reads the static map; it is emptied so the two entries below are the only
        // mods the score can see.
        Map<String, Object> mods = (Map<String, Object>) field(MelneVanAnalyzer.class, "MOD_STATS", null);
        mods.clear();
        mods.put("suspect", suspect);
        mods.put("other", modStats(140, 140));
        // Compared within 1e-9 because the score is a sum of doubles.
        assertEquals(39.5, (double) invoke("calculateConfidenceScore", suspect.getClass(), suspect),
                1e-9);
    }

    /** Types the line on the console, where the next tick runs it; returns that tick's feedback. */
    private static String console(String line) throws Exception {
        // Main.run polls this queue after posting START, so the command runs inside the tick that
        // console then waits for.
        SERVER.console.add(line);
        return tick();
    }

    /** Status as a level 0 source sees it between ticks, so that no tick counts its cost. */
    private static String status() {
        CONSOLE.reset();
        // Runs on the test thread between ticks, so no tick is open while status is built.
        SERVER.dispatcher.execute("melnevan status", PLAYER);
        return CONSOLE.toString(StandardCharsets.UTF_8);
    }

    private static String tick() throws Exception {
        CONSOLE.reset();
        // get() blocks until the tick ends; a handler that throws makes the bus throw
        // IllegalStateException, which Main.run does not catch and get() rethrows wrapped in
        // ExecutionException.
        SERVER_THREAD.submit(SERVER).get();
        return CONSOLE.toString(StandardCharsets.UTF_8);
    }

    /** A run of the given ticks, the first lagging for lagMs, and its report. */
    private static String run(int ticks, long lagMs) throws Exception {
        // The tick that runs start is not counted, so the report covers exactly the given number
        // of ticks.
        console("melnevan start");
        HeavyLag.lagMs = lagMs;
        tick();
        HeavyLag.lagMs = 0;
        for (int i = 1; i < ticks; i++) {
            tick();
        }
        return report();
    }

    private static String report() throws Exception {
        // Stop runs inside a tick, and the report file's path is read from its feedback.
        return Files.readString(reportPath(console("melnevan stop")));
    }

    private static Path reportPath(String feedback) {
        // The dot does not match a line break, so the group ends at the end of the Report line.
        Matcher report = Pattern.compile("Report: (.*)").matcher(feedback);
        assertTrue(report.find(), feedback);
        return Path.of(report.group(1));
    }

    private static String section(String text, String from, String to) {
        int start = text.indexOf(from);
        // The end marker is searched from the start marker on; if either marker is missing, an
        // index of -1 makes substring throw.
        return text.substring(start, text.indexOf(to, start));
    }

    private static String risk(long lagSamples, long samples) throws Exception {
        Object stats = modStats(lagSamples, samples);
        return (String) invoke("getRiskLevel", stats.getClass(), stats);
    }

    private static Object modStats(long lagSamples, long samples) throws Exception {
        // The nested type is loaded by its binary name with "$", and its String constructor is
        // made accessible before use.
        Constructor<?> constructor = Class.forName(MelneVanAnalyzer.class.getName() + "$ModStats")
                .getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        Object stats = constructor.newInstance("mod");
        ((AtomicLong) field(stats.getClass(), "lagSamples", stats)).set(lagSamples);
        ((AtomicLong) field(stats.getClass(), "samples", stats)).set(samples);
        return stats;
    }

    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object invoke(String name, Class<?> parameter, Object argument)
            throws Exception {
        // Only one-parameter methods are found, and the null receiver works only for static ones;
        // a boxed double argument is unboxed by invoke.
        Method method = MelneVanAnalyzer.class.getDeclaredMethod(name, parameter);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }
}

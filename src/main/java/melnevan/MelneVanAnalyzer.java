/*
 * Profiles a Forge server by stack sampling. A chat command starts a daemon thread that, every
 * couple of milliseconds while a server tick is in progress, reads the tick thread's stack and
 * assigns each frame to a mod, either by the jar the class came from or by matching mod ids in the
 * package name. The tick event handler marks when each tick begins and ends, counts ticks and lag
 * ticks, and publishes the tick thread and start time through volatile fields that the sampler
 * reads. Samples taken once a tick has run for 50 ms or more count as lag samples, and the first
 * such sample in a tick is also kept as a lag spike with weighted mod and class scores. Stopping
 * ends the sampler and writes a text report that ranks mods and classes from the shared counters;
 * startAnalyzer must run first, since it resets all state and sets the flag that both the handler
 * and the sampler check.
 */
package melnevan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * All state is static, so there is one analyzer per loaded copy of this class; the FORGE bus
 * subscription delivers both command registration and server tick events to the static handlers
 * below.
 */
@Mod("melnevan")
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MelneVanAnalyzer {

    /**
     * Gate for the whole pipeline: the tick handler returns early and the sampler loop exits when
     * it is false. It is set only inside the synchronized startAnalyzer and stopAnalyzer, so a
     * start and a stop never interleave.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * The thread that ran the latest tick START during a run; null until the first tick after a
     * start, and the sampler takes no sample while it is null.
     */
    private static volatile Thread serverThread;
    private static volatile Thread samplerThread;

    /**
     * tickStart is System.nanoTime at the latest tick START; insideTick is true from that START
     * until the matching END, and tells the sampler that the stack it reads belongs to a running
     * tick.
     */
    private static volatile long tickStart;
    private static volatile boolean insideTick;

    /**
     * Sleep between sampler passes; stack capture and frame resolution add to each pass, so
     * samples come less often than this.
     */
    private static final long SAMPLE_INTERVAL_MS = 2;
    /**
     * Ticks and samples at or above this elapsed time count as lag. A sample's lag flag uses the
     * time elapsed when it is taken, so a 120 ms tick yields non-lag samples for about its first
     * 50 ms and lag samples after that.
     */
    private static final double LAG_THRESHOLD_MS = 50.0;

    /**
     * tickCount counts only ticks whose START and END were both seen during the run; lagTickCount
     * is the subset at or over the threshold; sampleCount counts every stack capture, lag or not.
     */
    private static final AtomicLong tickCount = new AtomicLong();
    private static final AtomicLong lagTickCount = new AtomicLong();
    private static final AtomicLong sampleCount = new AtomicLong();

    /**
     * Keyed by the name resolveMod returns (display name with id, jar file name or package
     * prefix); each value counts samples in which that mod had at least one frame.
     */
    private static final Map<String, ModStats> MOD_STATS =
            new ConcurrentHashMap<>();

    /**
     * Keyed by "mod|className", so a class is counted separately under each mod it resolves to;
     * extractClassName strips everything up to the first '|'.
     */
    private static final Map<String, ClassStats> CLASS_STATS =
            new ConcurrentHashMap<>();

    /**
     * At most one entry per lagging tick, appended by the sampler thread and read by the status
     * command and the report. Iterating a synchronized list needs a lock on the list itself, which
     * the report methods take.
     */
    private static final List<LagSpike> LAG_SPIKES =
            Collections.synchronizedList(new ArrayList<>());

    /**
     * Memo for resolveMod. ConcurrentHashMap rejects null values, so a class that maps to no mod
     * is stored as the "#NULL" marker.
     */
    private static final Map<String, String> CLASS_CACHE =
            new ConcurrentHashMap<>();

    /**
     * tickStart of the last tick that produced a LagSpike, so further lag samples from that tick
     * still add to the counters but not to LAG_SPIKES; -1 means none yet.
     */
    private static volatile long lastRecordedTickStart = -1;

    // =========================================================
    // COMMANDS
    // =========================================================

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {

        // Registers /melnevan with start, stop and status subcommands; start and stop carry the
        // same requires check, while status has none.
        event.getDispatcher().register(
                Commands.m_82127_("melnevan")

                        .then(
                                Commands.m_82127_("start")
                                        .requires(source -> source.m_6761_(2))
                                        .executes(context -> {

                                            // startAnalyzer returns false instead of restarting
                                            // when a run is active, so a second start never resets
                                            // the current run's counters.
                                            boolean started = startAnalyzer();

                                            if (started) {
                                                context.getSource().m_288197_(
                                                        () -> Component.m_237113_(
                                                                "§a[Tick Hunter] Analysis started"
                                                        ),
                                                        true
                                                );
                                            } else {
                                                context.getSource().m_81352_(
                                                        Component.m_237113_(
                                                                "§c[Tick Hunter] Analyzer is already running"
                                                        )
                                                );
                                            }

                                            // Returns 1 in both branches, so the command result
                                            // does not tell the caller whether a run started.
                                            return 1;
                                        })
                        )

                        .then(
                                Commands.m_82127_("stop")
                                        .requires(source -> source.m_6761_(2))
                                        .executes(context -> {

                                            // Checked here so that a stop with nothing running
                                            // prints this message rather than the failed-report
                                            // one.
                                            if (!RUNNING.get()) {
                                                context.getSource().m_81352_(
                                                        Component.m_237113_(
                                                                "§c[Tick Hunter] Analyzer is not running"
                                                        )
                                                );
                                                return 1;
                                            }

                                            // Blocks this command until the sampler ends or one
                                            // second passes, then writes the report. A null result
                                            // means either the write failed or another stop had
                                            // already ended the run by the time this one got the
                                            // lock.
                                            File report = stopAnalyzer();

                                            context.getSource().m_288197_(
                                                    () -> Component.m_237113_(
                                                            "§e[Tick Hunter] Analysis stopped"
                                                    ),
                                                    true
                                            );

                                            // The printed path is absolute; it resolves against
                                            // the server's working directory because createReport
                                            // uses a relative directory name.
                                            if (report != null) {
                                                context.getSource().m_288197_(
                                                        () -> Component.m_237113_(
                                                                "§aReport: "
                                                                        + report.getAbsolutePath()
                                                        ),
                                                        false
                                                );
                                            } else {
                                                context.getSource().m_81352_(
                                                        Component.m_237113_(
                                                                "§c[Tick Hunter] Failed to create report"
                                                        )
                                                );
                                            }

                                            return 1;
                                        })
                        )

                        .then(
                                Commands.m_82127_("status")
                                        .executes(context -> {

                                            String message;

                                            // The counters are read one at a time without a lock,
                                            // so during a run the values may come from slightly
                                            // different moments.
                                            if (RUNNING.get()) {

                                                // Percent of measured ticks at or above the
                                                // threshold; 0 before any tick has finished.
                                                double lagPercent =
                                                        getLagTickPercent();

                                                message =
                                                        "§6===== TICK HUNTER V5 =====\n"
                                                                + "§aStatus: RUNNING\n"
                                                                + "§7Ticks: §f" + tickCount.get() + "\n"
                                                                + "§7Lag ticks: §c" + lagTickCount.get() + "\n"
                                                                + "§7Lag ratio: §e" + formatPercent(lagPercent) + "\n"
                                                                + "§7Samples: §f" + sampleCount.get() + "\n"
                                                                + "§7Spikes: §e" + LAG_SPIKES.size();

                                            } else {

                                                message =
                                                        "§6===== TICK HUNTER V5 =====\n"
                                                                + "§cStatus: STOPPED";
                                            }

                                            context.getSource().m_288197_(
                                                    () -> Component.m_237113_(message),
                                                    false
                                            );

                                            return 1;
                                        })
                        )
        );
    }

    // =========================================================
    // TICK MEASURE
    // =========================================================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {

        // Nothing is recorded between runs. Stop clears insideTick, so a tick that was in progress
        // at stop time is not counted if its END arrives later.
        if (!RUNNING.get()) {
            return;
        }

        // tickStart is written before insideTick becomes true, and both are volatile, so a sampler
        // that sees insideTick set reads this tick's start time and not the previous one.
        if (event.phase == TickEvent.Phase.START) {

            // Taken on every START, so the sampler reads the stack of whichever thread is running
            // the current tick.
            serverThread = Thread.currentThread();

            tickStart = System.nanoTime();
            insideTick = true;

        } else if (insideTick) {

            // Only a tick whose START this run saw is measured: startAnalyzer clears insideTick,
            // so the tick in which the start command runs is not counted. Cleared before
            // measuring, so the sampler stops taking samples of a tick that has finished.
            insideTick = false;

            long elapsed =
                    System.nanoTime() - tickStart;

            // Nanoseconds to milliseconds as a double: 73,400,000 ns becomes 73.4 ms.
            double ms =
                    elapsed / 1_000_000.0;

            tickCount.incrementAndGet();

            // Inclusive threshold: a 50.0 ms tick counts as lag, a 49.9 ms tick does not.
            if (ms >= LAG_THRESHOLD_MS) {
                lagTickCount.incrementAndGet();
            }
        }
    }

    // =========================================================
    // START / STOP
    // =========================================================

    private static synchronized boolean startAnalyzer() {

        // Checked under the class lock shared with stopAnalyzer, so two start commands cannot both
        // create samplers.
        if (RUNNING.get()) {
            return false;
        }

        // Every counter, map and spike list is cleared before RUNNING turns true, so the new run's
        // sampler and tick handler never see data from the previous run. CLASS_CACHE is cleared
        // too, so classes are resolved again against the current mod list.
        tickCount.set(0);
        lagTickCount.set(0);
        sampleCount.set(0);

        MOD_STATS.clear();
        CLASS_STATS.clear();
        LAG_SPIKES.clear();
        CLASS_CACHE.clear();

        // serverThread and insideTick are cleared so the sampler waits for a START seen in this
        // run; without this, a tick already under way would be sampled against an old start time.
        serverThread = null;
        lastRecordedTickStart = -1;
        insideTick = false;

        // Must be true before the sampler starts, because its loop exits at once when the flag is
        // false.
        RUNNING.set(true);

        samplerThread =
                new Thread(() -> {

                    while (RUNNING.get()) {

                        try {

                            // A sample needs both a tick in progress and a known tick thread;
                            // otherwise the pass only sleeps.
                            if (insideTick && serverThread != null) {

                                // tickStart is read once, so the elapsed time and the spike's tick
                                // identity use the same value even if a new tick starts during
                                // this pass.
                                long currentTickStart =
                                        tickStart;

                                long elapsed =
                                        System.nanoTime() - currentTickStart;

                                double tickMs =
                                        elapsed / 1_000_000.0;

                                // Read from the running tick thread without pausing it; index 0 is
                                // the frame it was executing most recently. An empty array still
                                // counts in sampleCount but adds no mod or class.
                                StackTraceElement[] stack =
                                        serverThread.getStackTrace();

                                sampleCount.incrementAndGet();

                                // Judged by the elapsed time at this moment, not by the tick's
                                // final length.
                                boolean lag =
                                        tickMs >= LAG_THRESHOLD_MS;

                                // Every sample, lag or not, feeds the per-mod and per-class
                                // counters; the non-lag samples are what the lag ratios divide
                                // against.
                                analyzeStack(stack, lag);

                                // Only the first lag sample of a tick becomes a spike, the tick's
                                // start time serving as its identity. A spike's duration is
                                // therefore the elapsed time when the tick first passed the
                                // threshold, e.g. 51.2 ms for a tick that goes on to last 300 ms.
                                if (lag
                                        && lastRecordedTickStart != currentTickStart) {

                                    lastRecordedTickStart =
                                            currentTickStart;

                                    captureLagSpike(
                                            tickMs,
                                            stack
                                    );
                                }
                            }

                            // An interrupt from stopAnalyzer usually arrives during this sleep and
                            // ends the loop through the InterruptedException branch; one that
                            // arrives during stack work is seen at the next sleep.
                            Thread.sleep(SAMPLE_INTERVAL_MS);

                        } catch (InterruptedException ignored) {
                            break;

                        } catch (Throwable throwable) {

                            // Any other failure is logged and the loop goes on, so one bad sample
                            // does not end the run; this path skips the sleep for that pass.
                            System.err.println(
                                    "[Tick Hunter] Sampler error"
                            );

                            throwable.printStackTrace();
                        }
                    }

                }, "MelneVan-Sampler");

        // Daemon so that a sampler still running does not keep the JVM alive at shutdown.
        samplerThread.setDaemon(true);
        samplerThread.start();

        return true;
    }

    private static synchronized File stopAnalyzer() {

        // Returns null without writing when no run is active; the stop command checks this too,
        // but only this check runs under the lock.
        if (!RUNNING.get()) {
            return null;
        }

        // The flag is cleared first so the tick handler stops counting and the sampler loop exits
        // on its next check even if the interrupt misses it.
        RUNNING.set(false);
        insideTick = false;

        if (samplerThread != null) {

            // The interrupt wakes the sampler from its sleep; the join waits at most one second,
            // so a slow sampler cannot hold the command indefinitely.
            samplerThread.interrupt();

            try {
                samplerThread.join(1000L);
            } catch (InterruptedException ignored) {
                // Restores the calling thread's interrupt status, which catching the exception had
                // cleared.
                Thread.currentThread().interrupt();
            }
        }

        samplerThread = null;

        // The report reads the shared maps and counters directly, so it reflects whatever the
        // sampler had recorded when the join returned.
        return createReport();
    }

    // =========================================================
    // ANALYSIS
    // =========================================================

    private static void analyzeStack(
            StackTraceElement[] stack,
            boolean lag
    ) {

        // Per-sample sets let each mod and each mod|class pair count at most once per sample,
        // however many of its frames are on the stack. With frames A.x, A.y and B.z from one mod,
        // the mod gets one sample and classes A and B get one each.
        Set<String> detectedMods =
                new HashSet<>();

        Set<String> detectedClasses =
                new HashSet<>();

        for (StackTraceElement element : stack) {

            String className =
                    element.getClassName();

            // Frames of the analyzer itself and of its nested classes are skipped.
            if (shouldIgnoreClass(className)) {
                continue;
            }

            String mod =
                    resolveMod(className);

            // Frames with no mod (JDK classes) and frames of the game, the loader or the libraries
            // isSystemMod lists are not attributed.
            if (mod == null || isSystemMod(mod)) {
                continue;
            }

            if (detectedMods.add(mod)) {

                ModStats stats =
                        MOD_STATS.computeIfAbsent(
                                mod,
                                ModStats::new
                        );

                stats.samples.incrementAndGet();

                if (lag) {
                    stats.lagSamples.incrementAndGet();
                }
            }

            // The key ties the class to the mod it resolved to; LagSpike.classScores uses the same
            // format.
            String classKey =
                    mod + "|" + className;

            if (detectedClasses.add(classKey)) {

                ClassStats stats =
                        CLASS_STATS.computeIfAbsent(
                                classKey,
                                key -> new ClassStats(mod, className)
                        );

                stats.samples.incrementAndGet();

                if (lag) {
                    stats.lagSamples.incrementAndGet();
                }

                // Overwritten on each sample containing the class, with the method of its topmost
                // frame in that sample, because the set admits only the class's first occurrence.
                stats.lastMethod =
                        element.getMethodName();
            }
        }
    }

    private static void captureLagSpike(
            double durationMs,
            StackTraceElement[] stack
    ) {

        LagSpike spike =
                new LagSpike();

        spike.durationMs = durationMs;

        // Wall-clock time of capture in the default time zone; a new SimpleDateFormat is built per
        // call because its instances are not thread-safe.
        spike.time =
                new SimpleDateFormat("HH:mm:ss.SSS")
                        .format(new Date());

        // Copied so the spike holds its own array of frames.
        spike.stack =
                Arrays.copyOf(stack, stack.length);

        // Frames are weighted by depth, score = length × 3 − index × 3, so frames nearer the top
        // score higher. For a 10-frame stack the weight is 30: frame 0 scores 30, frame 4 scores
        // 18 and frame 9 scores 3.
        int stackWeight =
                stack.length * 3;

        for (int i = 0; i < stack.length; i++) {

            StackTraceElement element =
                    stack[i];

            String className =
                    element.getClassName();

            if (shouldIgnoreClass(className)) {
                continue;
            }

            String mod =
                    resolveMod(className);

            if (mod == null || isSystemMod(mod)) {
                continue;
            }

            int score =
                    Math.max(stackWeight - (i * 3), 1);

            // A mod with several frames sums their scores: frames 0 and 4 of the same mod in the
            // 10-frame example give 48.
            spike.modScores.merge(
                    mod,
                    score,
                    Integer::sum
            );

            String classKey =
                    mod + "|" + className;

            spike.classScores.merge(
                    classKey,
                    score,
                    Integer::sum
            );
        }

        // Highest total wins. Stream.max keeps the first of equal maxima and the LinkedHashMap
        // keeps insertion order, so a tie goes to the mod whose first frame sits nearer the top.
        // With no attributable frame the map is empty and the result is "UNKNOWN".
        spike.primarySuspect =
                spike.modScores.entrySet()
                        .stream()
                        .max(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey)
                        .orElse("UNKNOWN");

        // Same choice over classes, after which the "mod|" prefix is dropped, leaving the fully
        // qualified class name.
        spike.primaryClass =
                spike.classScores.entrySet()
                        .stream()
                        .max(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey)
                        .map(MelneVanAnalyzer::extractClassName)
                        .orElse("UNKNOWN");

        LAG_SPIKES.add(spike);

        // One line per spike on standard output at capture time, showing the primary class without
        // its package.
        System.out.println(
                "[Tick Hunter] LAG "
                        + formatNumber(durationMs)
                        + " ms | MOD: "
                        + spike.primarySuspect
                        + " | CLASS: "
                        + getSimpleClassName(spike.primaryClass)
        );
    }

    // =========================================================
    // FILTERING
    // =========================================================

    private static boolean shouldIgnoreClass(String className) {

        // A null name is skipped rather than passed on to resolveMod.
        if (className == null) {
            return true;
        }

        String analyzerClass =
                MelneVanAnalyzer.class.getName();

        // Matches the class itself and any name that starts with its name plus '$', which covers
        // nested classes such as ModStats and LagSpike.
        return className.equals(analyzerClass)
                || className.startsWith(analyzerClass + "$");
    }

    // =========================================================
    // MOD DETECTION
    // =========================================================

    private static String resolveMod(String className) {

        // On a hit the marker converts back to null; on a miss the result is computed and stored.
        // Two threads missing at once both resolve, and the later put wins.
        String cached =
                CLASS_CACHE.get(className);

        if (cached != null) {
            return cached.equals("#NULL") ? null : cached;
        }

        String result =
                resolveModInternal(className);

        CLASS_CACHE.put(
                className,
                result == null ? "#NULL" : result
        );

        return result;
    }

    private static String resolveModInternal(String className) {

        try {

            // JDK classes map to null, which callers treat as no mod; the full stack trace in the
            // report labels them SYSTEM.
            if (className.startsWith("java.")
                    || className.startsWith("jdk.")
                    || className.startsWith("sun.")) {
                return null;
            }

            // Game and loader classes get fixed names; isSystemMod filters them out of the
            // statistics, but they still label frames in the full trace.
            if (className.startsWith("net.minecraft.")) {
                return "Minecraft";
            }

            if (className.startsWith("net.minecraftforge.")) {
                return "Forge";
            }

            if (className.startsWith("com.mojang.")) {
                return "Minecraft / Mojang";
            }

            // Loaded with initialize set to false, so looking up a class never runs its static
            // initializer. A class this loader cannot find throws and falls through to
            // resolveByPackage.
            Class<?> clazz =
                    Class.forName(
                            className,
                            false,
                            MelneVanAnalyzer.class.getClassLoader()
                    );

            // The code source or its location can be null; resolution then also falls through to
            // package matching.
            CodeSource source =
                    clazz.getProtectionDomain()
                            .getCodeSource();

            if (source != null) {

                URL location =
                        source.getLocation();

                if (location != null) {

                    // Only the last path element is kept, so a jar at mods/examplemod-1.2.jar
                    // gives examplemod-1.2.jar. A location that is not a file: URI makes the File
                    // constructor throw, which the catch turns into package matching.
                    String fileName =
                            new File(location.toURI()).getName();

                    String lowerFile =
                            fileName.toLowerCase(Locale.ROOT);

                    // The first mod in ModList order whose id appears anywhere in the jar file
                    // name wins. The game's and the loader's own ids are skipped: a mod's jar name
                    // often carries "forge" or "minecraft".
                    for (IModInfo mod : ModList.get().getMods()) {

                        String modId =
                                mod.getModId();

                        if (isSystemMod(modId)) {
                            continue;
                        }

                        if (lowerFile.contains(
                                modId.toLowerCase(Locale.ROOT)
                        )) {

                            // The result has the form "Display Name [modid]", which
                            // getCleanModName later cuts back to the display name.
                            return mod.getDisplayName()
                                    + " ["
                                    + modId
                                    + "]";
                        }
                    }

                    // A jar that matches no mod id is reported under its file name; a location
                    // that is not a .jar file falls through to package matching.
                    if (lowerFile.endsWith(".jar")) {
                        return fileName;
                    }
                }
            }

        } catch (Throwable ignored) {
        }

        // Reached after any exception above, or when the file name did not decide the mod.
        return resolveByPackage(className);
    }

    private static String resolveByPackage(String className) {

        // Normalizing both sides lets ids match packages that drop or change separators: class
        // com.example.my_mod.Foo becomes comexamplemymodfoo, and id my-mod becomes mymod, which it
        // contains.
        String normalizedClass =
                normalize(className);

        // The first match in ModList order wins; a longer id that contains a shorter matching one
        // is not preferred.
        for (IModInfo mod : ModList.get().getMods()) {

            String modId =
                    mod.getModId();

            String normalizedId =
                    normalize(modId);

            // Ids shorter than 4 characters after normalizing are skipped, so that short fragments
            // do not match unrelated package names, and so are the game's and the loader's own ids,
            // which a mod's package often carries, as in "com.example.mymod.forge".
            if (normalizedId.length() < 4 || isSystemMod(modId)) {
                continue;
            }

            if (normalizedClass.contains(normalizedId)) {

                return mod.getDisplayName()
                        + " ["
                        + modId
                        + "]";
            }
        }

        // Without a match, the first three package segments serve as the mod name:
        // org.example.lib.Thing gives org.example.lib. Such names can still hit the library
        // prefixes in isSystemMod, so io.netty.channel.X is filtered out.
        String[] split =
                className.split("\\.");

        if (split.length >= 3) {
            return split[0] + "." + split[1] + "." + split[2];
        }

        // Names with fewer than three segments, such as a.B or a class in the default package, are
        // returned whole.
        return className;
    }

    private static String normalize(String value) {

        // Lower-cases and removes underscores, hyphens and dots: My_Mod-X.y becomes mymodxy.
        return value.toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(".", "");
    }

    /**
     * Matches both display names ("Minecraft", "Forge", "Minecraft / Mojang") and the package
     * prefixes produced by resolveByPackage, since resolveMod can return either kind. Given a mod
     * id, it picks out the game's and the loader's own ("minecraft", "forge").
     */
    private static boolean isSystemMod(String mod) {

        // The checks mix exact names, substrings and prefixes, so any name containing "mojang",
        // including a jar file name, is filtered too.
        String lower =
                mod.toLowerCase(Locale.ROOT);

        return lower.equals("minecraft")
                || lower.equals("forge")
                || lower.contains("mojang")
                || lower.startsWith("java.")
                || lower.startsWith("javax.")
                || lower.startsWith("jdk.")
                || lower.startsWith("sun.")
                || lower.startsWith("cpw.mods")
                || lower.startsWith("com.google")
                || lower.startsWith("it.unimi")
                || lower.startsWith("io.netty")
                || lower.startsWith("org.lwjgl")
                || lower.startsWith("org.spongepowered")
                || lower.contains("securejarhandler");
    }

    // =========================================================
    // REPORT
    // =========================================================

    private static File createReport() {

        try {

            // A relative path, so the directory is created under the process's working directory.
            File directory =
                    new File("melnevan-reports");

            // A failed mkdirs is only logged; the FileWriter below then throws, and the method
            // returns null through the catch.
            if (!directory.exists()
                    && !directory.mkdirs()) {

                System.err.println(
                        "[Tick Hunter] Cannot create report directory"
                );
            }

            // The file is named by a timestamp to the second, in the default time zone.
            String date =
                    new SimpleDateFormat(
                            "yyyy-MM-dd_HH-mm-ss"
                    ).format(new Date());

            File report =
                    new File(
                            directory,
                            "melnevan-v5-" + date + ".txt"
                    );

            // try-with-resources flushes and closes the writer even if a section throws; the user
            // section comes before the developer section in the file.
            try (BufferedWriter writer =
                         new BufferedWriter(
                                 new FileWriter(report)
                         )) {

                writeUserReport(writer);
                writeDeveloperReport(writer);
            }

            System.out.println(
                    "[Tick Hunter] Report: "
                            + report.getAbsolutePath()
            );

            return report;

        } catch (Exception exception) {

            System.err.println(
                    "[Tick Hunter] Failed to create report"
            );

            exception.printStackTrace();

            // null tells the stop command that no report was written.
            return null;
        }
    }

    private static void writeUserReport(
            BufferedWriter writer
    ) throws Exception {

        // Computed once, so the verdict line and the percentage line agree. For example, 12 lag
        // ticks out of 600 gives 2.00%, rated UNSTABLE.
        double lagPercent =
                getLagTickPercent();

        writer.write(
                "========================================\n"
        );
        writer.write(
                "              TICK HUNTER\n"
        );
        writer.write(
                "         PERFORMANCE REPORT V5\n"
        );
        writer.write(
                "========================================\n\n"
        );

        writer.write(
                "OVERALL PERFORMANCE: "
                        + getPerformanceLevel(lagPercent)
                        + "\n\n"
        );

        writer.write(
                "Analyzed ticks: "
                        + tickCount.get()
                        + "\n"
        );

        writer.write(
                "Lag ticks: "
                        + lagTickCount.get()
                        + "\n"
        );

        writer.write(
                "Lag percentage: "
                        + formatPercent(lagPercent)
                        + "\n"
        );

        writer.write(
                "Captured lag spikes: "
                        + LAG_SPIKES.size()
                        + "\n"
        );

        // Sorted by lag samples and then lag ratio, both descending; the same list drives the
        // verdict and the other-suspects section.
        List<ModStats> mods =
                getSortedModStats();

        // Because the list is sorted by lag samples, this is the top entry if it has any lag
        // samples, and null otherwise.
        ModStats primary =
                findPrimaryMod(mods);

        writer.write(
                "\n========================================\n"
        );
        writer.write(
                "              FINAL VERDICT\n"
        );
        writer.write(
                "========================================\n\n"
        );

        // No suspect is named when no mod had a frame in any lag sample.
        if (primary == null
                || primary.lagSamples.get() <= 0) {

            writer.write(
                    "NO CLEAR MOD SUSPECT FOUND\n\n"
            );

            writer.write(
                    "Tick Hunter did not collect enough evidence\n"
            );
            writer.write(
                    "to identify a likely mod-related lag source.\n\n"
            );

            writer.write(
                    "RECOMMENDATION:\n"
            );
            writer.write(
                    "Run Tick Hunter for 5-10 minutes while\n"
            );
            writer.write(
                    "the game is actively lagging.\n"
            );

        } else {

            // The class of this mod with the most lag samples; null if none of its classes has
            // any.
            ClassStats primaryClass =
                    findBestClassForMod(primary.name);

            // Combines the mod's share of all mod lag detections, its own lag ratio and its capped
            // lag count. With 60 lag samples out of 80 across all mods and 120 samples in total:
            // 0.45×75 + 0.35×50 + 0.20×60 = 63.25, rated MEDIUM.
            double confidenceScore =
                    calculateConfidenceScore(primary);

            writer.write(
                    "MOST LIKELY LAG SOURCE:\n\n"
            );

            writer.write(
                    primary.name
                            + "\n\n"
            );

            writer.write(
                    "RISK LEVEL: "
                            + getRiskLevel(primary)
                            + "\n"
            );

            writer.write(
                    "CONFIDENCE: "
                            + getConfidenceLevel(confidenceScore)
                            + "\n\n"
            );

            writer.write(
                    "Detected in lag samples: "
                            + primary.lagSamples.get()
                            + " times\n"
            );

            writer.write(
                    "Total detections: "
                            + primary.samples.get()
                            + "\n"
            );

            writer.write(
                    "Lag detection ratio: "
                            + formatPercent(primary.getLagRatio())
                            + "\n"
            );

            if (primaryClass != null) {

                writer.write(
                        "\nPossible problematic class/entity:\n"
                );

                writer.write(
                        getSimpleClassName(primaryClass.className)
                                + "\n"
                );

                // The method from the latest sample containing this class, which need not have
                // been a lag sample.
                writer.write(
                        "Method: "
                                + primaryClass.lastMethod
                                + "\n"
                );
            }

            writer.write(
                    "\nRECOMMENDATION:\n"
            );

            // The same 30-point boundary that separates LOW from MEDIUM confidence decides whether
            // to advise disabling the mod.
            if (confidenceScore < 30.0) {

                writer.write(
                        "Not enough evidence for a reliable conclusion.\n"
                );
                writer.write(
                        "Run Tick Hunter longer during active lag.\n"
                );

            } else {

                // The bracketed id is cut off, so the advice names the mod by its display name
                // alone.
                writer.write(
                        "Temporarily disable "
                                + getCleanModName(primary.name)
                                + " and test the game again.\n\n"
                );

                writer.write(
                        "If performance improves, this mod may be\n"
                );
                writer.write(
                        "causing or contributing to server lag.\n"
                );
            }
        }

        writer.write(
                "\n========================================\n"
        );
        writer.write(
                "          OTHER SUSPECTED MODS\n"
        );
        writer.write(
                "========================================\n\n"
        );

        // Starts at 1 because the primary mod holds #1. It is incremented before writing, so the
        // first entry here is #2 and the loop stops after #5, listing at most four mods.
        int position = 1;

        for (ModStats stats : mods) {

            // Mods without lag samples are left out; the list is sorted by lag samples, so every
            // entry after the first zero is zero as well.
            if (stats.lagSamples.get() <= 0) {
                continue;
            }

            // primary is null only when no mod has lag samples, in which case the check above
            // already skips every entry.
            if (primary != null
                    && stats.name.equals(primary.name)) {
                continue;
            }

            ClassStats classStats =
                    findBestClassForMod(stats.name);

            position++;

            writer.write(
                    "#"
                            + position
                            + " "
                            + stats.name
                            + "\n"
            );

            writer.write(
                    "Risk: "
                            + getRiskLevel(stats)
                            + "\n"
            );

            writer.write(
                    "Lag detections: "
                            + stats.lagSamples.get()
                            + "\n"
            );

            writer.write(
                    "Lag detection ratio: "
                            + formatPercent(stats.getLagRatio())
                            + "\n"
            );

            if (classStats != null) {

                writer.write(
                        "Possible problem: "
                                + getSimpleClassName(classStats.className)
                                + "\n"
                );
            }

            writer.write("\n");

            if (position >= 5) {
                break;
            }
        }

        writer.write(
                "========================================\n"
        );
        writer.write(
                "IMPORTANT\n"
        );
        writer.write(
                "========================================\n\n"
        );

        writer.write(
                "Tick Hunter uses stack sampling.\n"
        );
        writer.write(
                "A detected mod is not automatically guilty.\n"
        );
        writer.write(
                "The mod may be part of a larger call chain.\n"
        );
        writer.write(
                "Always confirm results by testing the game\n"
        );
        writer.write(
                "with the suspected mod temporarily disabled.\n"
        );
    }

    private static void writeDeveloperReport(
            BufferedWriter writer
    ) throws Exception {

        writer.write(
                "\n\n========================================\n"
        );
        writer.write(
                "          DEVELOPER INFORMATION\n"
        );
        writer.write(
                "========================================\n"
        );

        // Summaries in order: every mod, the classes with lag samples, then how often each mod and
        // class was a spike's primary suspect.
        writeModSummary(writer);
        writeClassSummary(writer);
        writeSpikeSummary(writer);

        writer.write(
                "\n\n========================================\n"
        );
        writer.write(
                "             FULL LAG SPIKES\n"
        );
        writer.write(
                "========================================\n"
        );

        int index = 1;

        // Iterating a synchronized list requires holding its lock for the whole loop.
        synchronized (LAG_SPIKES) {

            for (LagSpike spike : LAG_SPIKES) {

                writer.write(
                        "\n\n########################################\n"
                );

                // Spikes are numbered from 1 in capture order.
                writer.write(
                        "LAG SPIKE #"
                                + index++
                                + "\n"
                );

                writer.write(
                        "TIME: "
                                + spike.time
                                + "\n"
                );

                writer.write(
                        "DURATION: "
                                + formatNumber(spike.durationMs)
                                + " ms\n"
                );

                writer.write(
                        "PRIMARY MOD: "
                                + spike.primarySuspect
                                + "\n"
                );

                writer.write(
                        "PRIMARY CLASS: "
                                + spike.primaryClass
                                + "\n"
                );

                writer.write(
                        "\nMOD SCORE:\n"
                );
                writeSortedScores(
                        writer,
                        spike.modScores,
                        false
                );

                writer.write(
                        "\nCLASS SCORE:\n"
                );
                writeSortedScores(
                        writer,
                        spike.classScores,
                        true
                );

                writer.write(
                        "\nFULL STACK TRACE:\n"
                );

                // The full stack is written, not only the attributed frames, so game, loader and
                // library frames appear under their resolved names and JDK frames as SYSTEM; only
                // the analyzer's own frames are dropped.
                for (StackTraceElement element : spike.stack) {

                    String className =
                            element.getClassName();

                    if (shouldIgnoreClass(className)) {
                        continue;
                    }

                    String mod =
                            resolveMod(className);

                    writer.write(
                            "  ["
                                    + (mod == null ? "SYSTEM" : mod)
                                    + "] "
                                    + element
                                    + "\n"
                    );
                }
            }
        }

        writer.write(
                "\n\n========================================\n"
        );
        writer.write(
                "END REPORT\n"
        );
        writer.write(
                "========================================\n"
        );
    }

    private static void writeModSummary(
            BufferedWriter writer
    ) throws Exception {

        writer.write(
                "\n\n========== MOD RANKING ==========\n\n"
        );

        List<ModStats> list =
                getSortedModStats();

        int position = 1;

        // Lists every mod with at least one sample, including mods with no lag samples, which the
        // user report leaves out.
        for (ModStats stats : list) {

            writer.write(
                    "#" + position++
                            + " "
                            + stats.name
                            + "\n"
            );

            writer.write(
                    "Samples: "
                            + stats.samples.get()
                            + "\n"
            );

            writer.write(
                    "Lag hits: "
                            + stats.lagSamples.get()
                            + "\n"
            );

            writer.write(
                    "Lag ratio: "
                            + formatPercent(stats.getLagRatio())
                            + "\n"
            );

            writer.write(
                    "Risk: "
                            + getRiskLevel(stats)
                            + "\n"
            );

            writer.write(
                    "----------------------------------------\n"
            );
        }
    }

    private static void writeClassSummary(
            BufferedWriter writer
    ) throws Exception {

        writer.write(
                "\n\n========== CLASS / ENTITY RANKING ==========\n\n"
        );

        List<ClassStats> list =
                new ArrayList<>(CLASS_STATS.values());

        // Sorted by lag samples alone; List.sort is stable, so classes with equal counts keep the
        // order of the copy taken from the ConcurrentHashMap, which has no defined order.
        list.sort(
                Comparator.comparingLong(
                        ClassStats::getLagSamples
                ).reversed()
        );

        int position = 1;

        for (ClassStats stats : list) {

            // Classes never seen in a lag sample are omitted, and position advances only for
            // entries written, so the numbering has no gaps.
            if (stats.lagSamples.get() <= 0) {
                continue;
            }

            writer.write(
                    "#" + position++
                            + " "
                            + getSimpleClassName(stats.className)
                            + "\n"
            );

            writer.write(
                    "Mod: "
                            + stats.mod
                            + "\n"
            );

            writer.write(
                    "Full class: "
                            + stats.className
                            + "\n"
            );

            writer.write(
                    "Last method: "
                            + stats.lastMethod
                            + "\n"
            );

            writer.write(
                    "Samples: "
                            + stats.samples.get()
                            + "\n"
            );

            writer.write(
                    "Lag hits: "
                            + stats.lagSamples.get()
                            + "\n"
            );

            writer.write(
                    "Lag ratio: "
                            + formatPercent(stats.getLagRatio())
                            + "\n"
            );

            writer.write(
                    "----------------------------------------\n"
            );
        }
    }

    private static void writeSpikeSummary(
            BufferedWriter writer
    ) throws Exception {

        writer.write(
                "\n\n========== PRIMARY SPIKE SUSPECTS ==========\n\n"
        );

        Map<String, Long> mods =
                new HashMap<>();

        Map<String, Long> classes =
                new HashMap<>();

        synchronized (LAG_SPIKES) {

            for (LagSpike spike : LAG_SPIKES) {

                // Counts how many spikes named each mod or class as primary; spikes with nothing
                // attributable are counted under UNKNOWN.
                mods.merge(
                        spike.primarySuspect,
                        1L,
                        Long::sum
                );

                classes.merge(
                        spike.primaryClass,
                        1L,
                        Long::sum
                );
            }
        }

        writer.write(
                "PRIMARY MODS:\n"
        );

        List<Map.Entry<String, Long>> modList =
                new ArrayList<>(mods.entrySet());

        modList.sort(
                Map.Entry.<String, Long>comparingByValue()
                        .reversed()
        );

        for (Map.Entry<String, Long> entry : modList) {

            writer.write(
                    "  "
                            + entry.getKey()
                            + " = "
                            + entry.getValue()
                            + " spikes\n"
            );
        }

        writer.write(
                "\nPRIMARY CLASSES / ENTITIES:\n"
        );

        List<Map.Entry<String, Long>> classList =
                new ArrayList<>(classes.entrySet());

        classList.sort(
                Map.Entry.<String, Long>comparingByValue()
                        .reversed()
        );

        for (Map.Entry<String, Long> entry : classList) {

            // Keys are already fully qualified class names, so only the package is removed;
            // UNKNOWN passes through unchanged.
            writer.write(
                    "  "
                            + getSimpleClassName(entry.getKey())
                            + " = "
                            + entry.getValue()
                            + " spikes\n"
            );
        }
    }

    private static void writeSortedScores(
            BufferedWriter writer,
            Map<String, Integer> scores,
            boolean classNames
    ) throws Exception {

        // Highest score first; for class scores the "mod|" prefix is removed, so each entry shows
        // the fully qualified class.
        List<Map.Entry<String, Integer>> list =
                new ArrayList<>(scores.entrySet());

        list.sort(
                Map.Entry.<String, Integer>comparingByValue()
                        .reversed()
        );

        for (Map.Entry<String, Integer> entry : list) {

            String name =
                    classNames
                            ? extractClassName(entry.getKey())
                            : entry.getKey();

            writer.write(
                    "  "
                            + name
                            + " = "
                            + entry.getValue()
                            + "\n"
            );
        }
    }

    // =========================================================
    // HELPERS
    // =========================================================

    private static ModStats findPrimaryMod(
            List<ModStats> mods
    ) {

        // Returns the first entry with any lag samples; callers pass the sorted list, so that is
        // the mod with the most lag samples.
        for (ModStats stats : mods) {

            if (stats.lagSamples.get() > 0) {
                return stats;
            }
        }

        return null;
    }

    private static ClassStats findBestClassForMod(
            String mod
    ) {

        // Matches on the exact mod string stored with each class, which works because
        // ClassStats.mod and ModStats.name come from the same resolveMod result. Among classes
        // with equal lag counts the first one met wins, and the map's iteration order is
        // undefined.
        return CLASS_STATS.values()
                .stream()
                .filter(
                        stats -> stats.mod.equals(mod)
                                && stats.lagSamples.get() > 0
                )
                .max(
                        Comparator.comparingLong(
                                ClassStats::getLagSamples
                        )
                )
                .orElse(null);
    }

    private static double calculateConfidenceScore(
            ModStats stats
    ) {

        // The total sums lag samples over all mods, so one sample with frames from three mods adds
        // three; the share is a share of mod detections, not of lag samples.
        long totalLagSamples = 0;

        for (ModStats modStats : MOD_STATS.values()) {
            totalLagSamples += modStats.lagSamples.get();
        }

        if (totalLagSamples <= 0) {
            return 0.0;
        }

        double share =
                (stats.lagSamples.get() * 100.0)
                        / totalLagSamples;

        double ratio =
                stats.getLagRatio();

        // Caps the count's contribution at 100 lag samples, worth at most 20 points.
        double evidence =
                Math.min(stats.lagSamples.get(), 100);

        // Each term is at most 100 before weighting and the weights sum to 1, so the total lies
        // between 0 and 100.
        return Math.min(
                100.0,
                (share * 0.45)
                        + (ratio * 0.35)
                        + (evidence * 0.20)
        );
    }

    private static String getConfidenceLevel(
            double score
    ) {

        // Bands: 65 and up is HIGH, 30 up to 65 is MEDIUM, below 30 is LOW.
        if (score >= 65.0) {
            return "HIGH";
        }

        if (score >= 30.0) {
            return "MEDIUM";
        }

        return "LOW";
    }

    private static String getRiskLevel(
            ModStats stats
    ) {

        long hits =
                stats.lagSamples.get();

        double ratio =
                stats.getLagRatio();

        // CRITICAL needs both many hits and a high ratio, while the lower levels need only one of
        // the two. For example, 120 hits at a 25% ratio is HIGH, and so are 5 hits at a 60% ratio.
        if (hits >= 100 && ratio >= 30.0) {
            return "CRITICAL";
        }

        if (hits >= 40 || ratio >= 50.0) {
            return "HIGH";
        }

        if (hits >= 10 || ratio >= 20.0) {
            return "MEDIUM";
        }

        return "LOW";
    }

    private static String getPerformanceLevel(
            double lagPercent
    ) {

        // Bands on the percentage of lag ticks, checked from the worst down: 10 and up CRITICAL, 5
        // BAD, 2 UNSTABLE, 0.5 ACCEPTABLE, otherwise GOOD.
        if (lagPercent >= 10.0) {
            return "CRITICAL";
        }

        if (lagPercent >= 5.0) {
            return "BAD";
        }

        if (lagPercent >= 2.0) {
            return "UNSTABLE";
        }

        if (lagPercent >= 0.5) {
            return "ACCEPTABLE";
        }

        return "GOOD";
    }

    private static List<ModStats> getSortedModStats() {

        List<ModStats> list =
                new ArrayList<>(MOD_STATS.values());

        // Lag samples descending, with lag ratio descending as the tie-break: between equal lag
        // counts, the mod seen in fewer samples overall ranks first.
        list.sort(
                Comparator.comparingLong(
                        ModStats::getLagSamples
                ).reversed().thenComparing(
                        Comparator.comparingDouble(
                                ModStats::getLagRatio
                        ).reversed()
                )
        );

        return list;
    }

    private static double getLagTickPercent() {

        // Avoids dividing by zero before any tick has finished.
        if (tickCount.get() <= 0) {
            return 0.0;
        }

        return (lagTickCount.get() * 100.0)
                / tickCount.get();
    }

    private static String formatPercent(
            double value
    ) {

        // The input is already a percentage; Locale.US keeps a dot as the decimal separator
        // whatever the server's default locale, so 2.0 prints as 2.00%.
        return String.format(
                Locale.US,
                "%.2f%%",
                value
        );
    }

    private static String formatNumber(
            double value
    ) {

        // Two decimals with a dot separator: 51.2349 becomes 51.23.
        return String.format(
                Locale.US,
                "%.2f",
                value
        );
    }

    private static String extractClassName(
            String key
    ) {

        // Splits at the first '|': "Example [example]|com.example.Foo" gives com.example.Foo, and
        // a key without '|' is returned as it is.
        int index =
                key.indexOf('|');

        if (index < 0) {
            return key;
        }

        return key.substring(index + 1);
    }

    private static String getSimpleClassName(
            String className
    ) {

        if (className == null) {
            return "UNKNOWN";
        }

        // Keeps the text after the last dot, so nested classes keep their $ part:
        // com.example.Outer$Inner gives Outer$Inner.
        int dot =
                className.lastIndexOf('.');

        if (dot >= 0) {
            return className.substring(dot + 1);
        }

        return className;
    }

    private static String getCleanModName(
            String mod
    ) {

        // Cuts at the last " [", so "Example Mod [example]" becomes Example Mod; a name without "
        // [" passes through, and one starting with " [" is kept whole.
        int index =
                mod.lastIndexOf(" [");

        if (index > 0) {
            return mod.substring(0, index);
        }

        return mod;
    }

    // =========================================================
    // STATS
    // =========================================================

    private static class ModStats {

        /**
         * Per-mod counters; name is the resolveMod result and also the key in MOD_STATS.
         */
        private final String name;

        /**
         * samples counts samples holding any frame of the mod, and lagSamples the subset taken at
         * or past the threshold; both are atomic because the sampler thread updates them while
         * other threads may read them.
         */
        private final AtomicLong samples =
                new AtomicLong();

        private final AtomicLong lagSamples =
                new AtomicLong();

        private ModStats(String name) {
            this.name = name;
        }

        private long getLagSamples() {
            return lagSamples.get();
        }

        /**
         * Percent of this mod's samples that were lag samples: 30 out of 120 gives 25.0, and 0
         * when the mod has no samples.
         */
        private double getLagRatio() {

            long total =
                    samples.get();

            if (total <= 0) {
                return 0.0;
            }

            return (lagSamples.get() * 100.0)
                    / total;
        }
    }

    private static class ClassStats {

        /**
         * mod is the resolveMod result this class was attributed to; findBestClassForMod matches
         * on it.
         */
        private final String mod;
        private final String className;

        private final AtomicLong samples =
                new AtomicLong();

        private final AtomicLong lagSamples =
                new AtomicLong();

        /**
         * volatile because the sampler writes it and the report reads it on another thread;
         * analyzeStack sets it in the same sample that creates the entry.
         */
        private volatile String lastMethod =
                "unknown";

        private ClassStats(
                String mod,
                String className
        ) {

            this.mod = mod;
            this.className = className;
        }

        private long getLagSamples() {
            return lagSamples.get();
        }

        /**
         * Same ratio as for mods: lag samples as a percentage of all samples of this class, or 0
         * with none.
         */
        private double getLagRatio() {

            long total =
                    samples.get();

            if (total <= 0) {
                return 0.0;
            }

            return (lagSamples.get() * 100.0)
                    / total;
        }
    }

    /**
     * One lagging tick, filled in by captureLagSpike on the sampler thread before it is added to
     * LAG_SPIKES.
     */
    private static class LagSpike {

        private String time;

        /**
         * Elapsed tick time when the first lag sample was taken, not the tick's full length.
         */
        private double durationMs;

        /**
         * The highest-scoring mod and class (the class without its "mod|" prefix), or UNKNOWN when
         * no frame was attributed.
         */
        private String primarySuspect;
        private String primaryClass;

        private StackTraceElement[] stack;

        /**
         * LinkedHashMap keeps first-seen frame order, which settles ties when the primary suspect
         * is picked and the order of equal scores in the report.
         */
        private final Map<String, Integer> modScores =
                new LinkedHashMap<>();

        private final Map<String, Integer> classScores =
                new LinkedHashMap<>();
    }
}

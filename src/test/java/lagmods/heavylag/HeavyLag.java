package lagmods.heavylag;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Test input: a mod ("heavylag" in the tests' ModList) that sleeps for lagMs at each tick START. */
public class HeavyLag {

    public static volatile long lagMs;

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) throws InterruptedException {
        if (event.phase == TickEvent.Phase.START) {
            Thread.sleep(lagMs);
        }
    }
}

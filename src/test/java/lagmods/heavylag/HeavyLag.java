package lagmods.heavylag;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Test input: a mod ("heavylag" in the tests' ModList) that sleeps for lagMs at each tick START and
 * END, so that one of them falls inside the analyzer's measured window whichever handler runs first.
 */
@Mod.EventBusSubscriber
public class HeavyLag {

    public static volatile long lagMs = Long.getLong("heavylag.lagMs", 0);

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) throws InterruptedException {
        Thread.sleep(lagMs);
    }
}

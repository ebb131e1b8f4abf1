package lagmods.plain.forge;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Test input: a class whose package names the loader ("forge"), as a mod's package often does, but
 * no mod; it sleeps for lagMs at each tick START.
 */
public class PlainLag {

    public static volatile long lagMs;

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) throws InterruptedException {
        if (event.phase == TickEvent.Phase.START) {
            Thread.sleep(lagMs);
        }
    }
}

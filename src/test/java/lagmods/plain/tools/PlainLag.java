package lagmods.plain.tools;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Test input: a class that no ModList id names, sleeping for lagMs at each tick START. */
public class PlainLag {

    public static volatile long lagMs;

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) throws InterruptedException {
        if (event.phase == TickEvent.Phase.START) {
            Thread.sleep(lagMs);
        }
    }
}

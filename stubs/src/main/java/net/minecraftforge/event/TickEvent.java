// Stand-in for Forge's TickEvent: the server posts a ServerTickEvent at the START and the END of
// every tick.
package net.minecraftforge.event;

public class TickEvent {

    public enum Phase {
        START,
        END
    }

    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ServerTickEvent extends TickEvent {

        public ServerTickEvent(Phase phase) {
            super(phase);
        }
    }
}

// Stand-in for Forge's event bus: the static @SubscribeEvent methods of registered classes receive
// each posted event whose type they take, in the order they were registered.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus {

    private final List<Method> handlers = new CopyOnWriteArrayList<>();

    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class)
                    && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                handlers.add(method);
            }
        }
    }

    public void post(Object event) {
        for (Method handler : handlers) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.invoke(null, event);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Event handler failed: " + handler, exception);
                }
            }
        }
    }
}

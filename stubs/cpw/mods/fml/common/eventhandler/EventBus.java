// Stand-in for FML's cpw.mods.fml.common.eventhandler.EventBus: calls @SubscribeEvent methods by event type.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registered objects' {@code @SubscribeEvent} methods, called for each posted event their parameter accepts. */
public class EventBus {

    private record Handler(Object target, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(final Object target) {
        if (handlers.stream().anyMatch(h -> h.target == target)) {
            return;
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                handlers.add(new Handler(target, m));
            }
        }
    }

    /** Calls every handler whose parameter type accepts the event; a handler's exception is rethrown. */
    public boolean post(final Object event) {
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    h.method.invoke(h.target, event);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error err) {
                        throw err;
                    }
                    throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return false;
    }
}

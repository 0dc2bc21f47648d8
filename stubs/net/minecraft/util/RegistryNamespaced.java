// Stand-in for Minecraft's net.minecraft.util.RegistryNamespaced: objects by name and numeric id.
package net.minecraft.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** A two-way registry of objects by "domain:name" and by numeric id. */
public class RegistryNamespaced {

    private final Map<String, Object> byName = new HashMap<>();
    private final Map<Object, String> names = new IdentityHashMap<>();
    private final Map<Integer, Object> byId = new HashMap<>();
    private final Map<Object, Integer> ids = new IdentityHashMap<>();

    /** Adds the object under the id and name. */
    public void func_148756_a(final int id, final String name, final Object object) {
        byName.put(name, object);
        names.put(object, name);
        byId.put(id, object);
        ids.put(object, id);
    }

    public Object func_82594_a(final String name) {
        return byName.get(name);
    }

    public String func_148750_c(final Object object) {
        return names.get(object);
    }

    /** The object's id, -1 when unregistered. */
    public int func_148757_b(final Object object) {
        return ids.getOrDefault(object, -1);
    }

    public Object func_148754_a(final int id) {
        return byId.get(id);
    }
}

/*
 * Keeps static, synchronized maps so that effects created separately can find one another's shared
 * objects. put files an instance under its runtime class and records its owner. A later put of the
 * same class replaces the lookup entry but keeps the older owner record until that instance is
 * removed.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Objects the tone effects share on the GL thread: one buffer pool, and at most one instance per
 * class (such as a warp filter), each remembered with the effect that registered it so only that
 * effect removes and frees it.
 */
final class SharedRegistry {
    private static BufferPool bufferPool;
    private static final Map<Class<?>, Object> instances = new HashMap<>();
    private static final Map<Object, Object> owners = new IdentityHashMap<>();

    private SharedRegistry() {
    }

    static synchronized BufferPool getBufferPool() {
        if (bufferPool == null) {
            bufferPool = new BufferPool();
        }
        return bufferPool;
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> T get(Class<T> type) {
        return (T) instances.get(type);
    }

    static synchronized void put(Object instance, Object owner) {
        // Keyed by getClass(), so get with a parent class does not find a subclass instance.
        instances.put(instance.getClass(), instance);
        owners.put(instance, owner);
    }

    static synchronized Object owner(Object instance) {
        return owners.get(instance);
    }

    static synchronized void remove(Object instance) {
        // Clears the class entry only while it still points at this instance, so removing a
        // replaced instance leaves the newer one in place.
        if (instances.get(instance.getClass()) == instance) {
            instances.remove(instance.getClass());
        }
        owners.remove(instance);
    }
}

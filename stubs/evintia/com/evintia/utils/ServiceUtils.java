// Stand-in for the unavailable com.evintia library, written from its callers in this project.
package com.evintia.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Finds services by name: the setting "service.&lt;name&gt;" names the implementing class.
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * @return the result of the class's public static no-arg "get&lt;name&gt;" method when it
     *         has one, else a new instance made by its public no-arg constructor
     * @throws IllegalStateException when the setting is unset or the service cannot be made
     */
    public static Object getService(String name) {
        try {
            String className = ResourceUtils.getProperties().getString("service." + name);
            Class<?> cls = Class.forName(className.trim());
            Method factory = null;
            try {
                factory = cls.getMethod("get" + name);
            } catch (NoSuchMethodException ex) {
                factory = null;
            }
            if (factory != null && Modifier.isStatic(factory.getModifiers())) {
                return factory.invoke(null);
            }
            return cls.getConstructor().newInstance();
        } catch (Exception ex) {
            throw new IllegalStateException("Service not available: " + name, ex);
        }
    }
}

// Stand-in for the unavailable com.evintia library, written from its callers in this project.
package com.evintia.utils;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Access to the settings of the bundle "crypto" (crypto.properties on the class path).
 */
public final class ResourceUtils {

    /** Name of the settings bundle. */
    private static final String BUNDLE_NAME = "crypto";

    private ResourceUtils() {
    }

    /**
     * @return the logger of this library
     */
    public static Logger getLogger() {
        return Logger.getLogger(ResourceUtils.class.getName());
    }

    /**
     * @return the settings: a JVM system property of the same name overrides the file's value
     */
    public static ResourceBundle getProperties() {
        ResourceBundle file;
        try {
            file = ResourceBundle.getBundle(BUNDLE_NAME);
        } catch (MissingResourceException ex) {
            getLogger().warning("Settings bundle not found: " + BUNDLE_NAME);
            file = null;
        }
        return new OverridableBundle(file);
    }

    /**
     * @return the setting for key as an absolute path (see {@link #getAbsolutePath(String)})
     * @throws MissingResourceException when the setting is unset
     */
    public static String getAbsolutePathProperty(String key) {
        return getAbsolutePath(getProperties().getString(key));
    }

    /**
     * @return path as is when absolute or a URL (contains ":/"), else resolved against the
     *         working directory
     */
    public static String getAbsolutePath(String path) {
        if (path == null || path.indexOf(":/") >= 0) {
            return path;
        }
        File file = new File(path);
        return file.isAbsolute() ? path : file.getAbsolutePath();
    }

    /** A bundle that looks in the system properties first, then in the file bundle. */
    private static final class OverridableBundle extends ResourceBundle {

        private final ResourceBundle file;

        OverridableBundle(ResourceBundle file) {
            this.file = file;
        }

        @Override
        protected Object handleGetObject(String key) {
            String value = System.getProperty(key);
            if (value != null) {
                return value;
            }
            return file != null && file.containsKey(key) ? file.getObject(key) : null;
        }

        @Override
        public Enumeration<String> getKeys() {
            Set<String> keys = new TreeSet<String>(System.getProperties().stringPropertyNames());
            if (file != null) {
                keys.addAll(file.keySet());
            }
            return Collections.enumeration(keys);
        }
    }
}

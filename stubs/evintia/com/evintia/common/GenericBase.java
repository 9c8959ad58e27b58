// Stand-in for the unavailable com.evintia library, written from its callers in this project.
package com.evintia.common;

import com.evintia.utils.ResourceUtils;

import java.util.logging.Logger;

/**
 * Base class giving a logger, setting look-ups and exception wrapping to its subclasses.
 */
public class GenericBase {

    /**
     * @return the logger named after the runtime class
     */
    public Logger getLogger() {
        return Logger.getLogger(getClass().getName());
    }

    /**
     * @return an IllegalStateException with the message of ex and ex as its cause
     */
    public IllegalStateException buildIllegalStateException(Exception ex) {
        return new IllegalStateException(ex == null ? null : ex.getMessage(), ex);
    }

    /**
     * @return the setting for key (see {@link ResourceUtils#getProperties()})
     * @throws java.util.MissingResourceException when the setting is unset
     */
    public String getStringProp(String key) {
        return ResourceUtils.getProperties().getString(key);
    }
}

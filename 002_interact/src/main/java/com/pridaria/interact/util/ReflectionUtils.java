/*
 * Creates a callout object from a class name. The class is loaded from a single URL when one is
 * given, or else by this class's own loader, and it must be assignable to the expected type if one
 * is passed. The instance comes from a public static getInstance() when the class has one, and
 * otherwise from its no-argument constructor. IParameterizableCallout instances then receive the
 * configuration map, and every failure reaches the caller as a CalloutException.
 */
package com.pridaria.interact.util;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides common utility methods using Java reflection api
 */
public class ReflectionUtils  {
    public static final <T> T loadClass(final String className, final String classPath, final Class<T> expectedClazz, final Map<String, String> configurationData)
            throws CalloutException {
        if (className == null) {
            return null; // This will not result in any exception
        }

        try {
            final ClassLoader loader;
            final ClassLoader thisLoader = ReflectionUtils.class.getClassLoader();
            // classPath is parsed as one URL, not as a list of paths; a malformed value ends up
            // wrapped in a CalloutException.
            if (!StringUtils.isBlank(classPath)) {
                final URL[] urls = new URL[] { new URL(classPath) };
                loader = new URLClassLoader(urls, thisLoader);
            } else {
                loader = thisLoader;
            }
            final Class clazz = loader.loadClass(className);
            if (expectedClazz != null && !expectedClazz.isAssignableFrom(clazz)) {
                throw new CalloutException("The requested class has the type of " + clazz.getName() + ", which is not compatible with the expected class "
                        + expectedClazz.getName());
            }

            Method mtd = null;
            try {
                // getMethod sees only public methods, so without a public getInstance the
                // no-argument constructor is used.
                mtd = clazz.getMethod("getInstance");
            } catch (final NoSuchMethodException nsme) {
                // Ignore this
            }

            T instance = null;
            if (mtd != null) {
                instance = (T) mtd.invoke(null);
            } else {
                instance = (T) clazz.newInstance();
            }

            if (instance instanceof IParameterizableCallout) {
                ((IParameterizableCallout) instance).initialize(configurationData);
            }

            return instance;
        } catch (final Exception e) {
            // The type-mismatch CalloutException is rethrown as it is rather than wrapped again.
            if (e instanceof CalloutException) {
                throw (CalloutException) e;
            }
            throw new CalloutException("Error loading class " + className + " from classPath " + classPath, e);
        }
    }
}

package com.pridaria.interact.api;

import com.pridaria.interact.logging.InteractLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Loads a plugin implementation from a jar file. The jar's manifest names the implementation class
 * (under the attribute passed to {@link #loadPlugin(String, Class)}) and its version (under the
 * attribute passed to the constructor).
 */
public class PluginLoader
{
    private static final InteractLogger _logger = InteractLogger.getLogger(PluginLoader.class);

    private final String jarPath;
    private final String versionAttribute;
    private Attributes manifestAttributes;
    private ClassLoader classLoader;

    /**
     * @param jarPath path of the plugin jar
     * @param versionAttribute manifest attribute holding the plugin version
     */
    public PluginLoader(String jarPath, String versionAttribute)
    {
        this.jarPath = jarPath;
        this.versionAttribute = versionAttribute;
    }

    /**
     * Reads the jar's manifest and opens a class loader on the jar, whose parent is the loader of
     * the API classes, so the plugin sees the same API types as its caller.
     *
     * @throws IOException if the jar cannot be read or has no manifest
     */
    public void init() throws IOException
    {
        File jar = new File(jarPath);
        Manifest manifest;
        // The jar is closed once the manifest is read; the class loader opens it again by itself.
        try (JarFile jarFile = new JarFile(jar))
        {
            manifest = jarFile.getManifest();
        }
        if (manifest == null)
        {
            throw new IOException("No manifest in plugin jar " + jarPath);
        }
        manifestAttributes = manifest.getMainAttributes();
        // Calling init again makes a new loader; classes loaded through the old one remain
        // distinct types from those of the new one.
        classLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, PluginLoader.class.getClassLoader());
        _logger.info("Plugin jar " + jarPath + " version " + manifestAttributes.getValue(versionAttribute));
    }

    /**
     * Creates an instance of the class the manifest names under the given attribute.
     *
     * @param classAttribute manifest attribute holding the implementation class name
     * @param type the type the implementation must have
     * @return a new instance of the implementation
     * @throws Exception if {@link #init()} was not called, the attribute is missing, or the class
     *             cannot be loaded, instantiated or is not of the given type
     */
    public <T> T loadPlugin(String classAttribute, Class<T> type) throws Exception
    {
        // Set only after a manifest was found, so a failed init leaves it null and every load is
        // refused here.
        if (manifestAttributes == null)
        {
            throw new IllegalStateException("PluginLoader.init() has not been called for " + jarPath);
        }
        String className = manifestAttributes.getValue(classAttribute);
        if (className == null || className.trim().length() == 0)
        {
            throw new ClassNotFoundException("Manifest attribute " + classAttribute + " is missing in " + jarPath);
        }
        // Static initializers run here; their failure arrives as ExceptionInInitializerError, an
        // Error rather than an Exception.
        Class<?> implClass = Class.forName(className.trim(), true, classLoader);
        // Needs a no-arg constructor this class may call; a class that is not a T fails here with
        // ClassCastException.
        return type.cast(implClass.getDeclaredConstructor().newInstance());
    }
}

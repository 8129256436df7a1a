/*
 * Instantiates a class by name through the class loader supplied at construction, calling its
 * public no-argument constructor; every reflection failure reaches the caller as an exception.
 */
package com.daltetra.dip.plugin.tools;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class PluginClazzLoader {

    private static Logger logger = Logger.getLogger("dku.plugin.clazzloader");
    
    private final ClassLoader classLoader;
    
    public PluginClazzLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @SuppressWarnings("unchecked")
    public <T> T loadClazz(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, 
            InvocationTargetException, NoSuchMethodException, SecurityException {
        logger.info("Loading class " + className);

        // The unchecked cast is not verified here; if the class does not match the caller's T, a
        // ClassCastException appears where the result is used.
        Class<T> clazz = (Class<T>) classLoader.loadClass(className);

        // getConstructor only matches a public constructor with no parameters; when there is none,
        // it throws NoSuchMethodException.
        final Constructor<T> bestConstructor = (Constructor<T>) clazz.getConstructor();
        if (bestConstructor == null) {
            throw new InstantiationException("No empty constructor declared");
        }

        bestConstructor.setAccessible(true);
        return bestConstructor.newInstance();
    }
}

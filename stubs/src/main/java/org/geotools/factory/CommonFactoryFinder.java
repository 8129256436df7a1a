// Stand-in for the GeoTools class CommonFactoryFinder, which is not served by the registries of this build (see the class comment).
package org.geotools.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.geotools.filter.FilterFactoryImpl;
import org.opengis.filter.FilterFactory2;

/**
 * Stand-in for the GeoTools class CommonFactoryFinder, which is not served by the registries of
 * this build: gives the filter factory whose class the system property
 * "org.opengis.filter.FilterFactory" names, else FilterFactoryImpl; one instance per class.
 */
public final class CommonFactoryFinder {
    private static final Map<String, FilterFactory2> FACTORIES = new ConcurrentHashMap<>();

    private CommonFactoryFinder() {
    }

    public static FilterFactory2 getFilterFactory2() {
        String className = System.getProperty("org.opengis.filter.FilterFactory", FilterFactoryImpl.class.getName());
        return FACTORIES.computeIfAbsent(className, name -> {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Class<?> type = Class.forName(name, true, loader != null ? loader : CommonFactoryFinder.class.getClassLoader());
                return (FilterFactory2) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Can't make the filter factory " + name + ": " + e, e);
            }
        });
    }
}

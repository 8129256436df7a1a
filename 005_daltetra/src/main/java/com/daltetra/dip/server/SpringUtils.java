/*
 * Spring service that publishes itself as a static instance from its constructor and receives the
 * ApplicationContext through ApplicationContextAware. Static helpers reach the bean factory
 * through that instance. They only work after Spring has constructed the bean and set the context,
 * and not after kill. Singletons are registered and unregistered under a class's canonical name,
 * usually after being autowired first.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.utils.DKULogger;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class SpringUtils implements ApplicationContextAware {

    /**
     * Null until Spring constructs this bean, and null again after kill.
     */
    private static SpringUtils instance = null;

    private ApplicationContext appContext;

    public static SpringUtils getInstance() {
        return instance;
    }

    public static void kill() {
        instance = null;
    }

    public SpringUtils() {
        // The assert only runs when assertions are enabled; otherwise a second construction
        // silently replaces the instance.
        assert instance == null;
        instance = this;
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.appContext = applicationContext;
    }

    /**
     * Injects dependencies into an object that already exists; createBean instead lets the factory
     * build the object and inject into it.
     */
    public void autowire(Object bean) {
        appContext.getAutowireCapableBeanFactory().autowireBean(bean);
    }

    public <T> T createBean(Class<T> beanClass) {
        return appContext.getAutowireCapableBeanFactory().createBean(beanClass);
    }

    public AutowireCapableBeanFactory getACBF() {
        return this.appContext.getAutowireCapableBeanFactory();
    }

    /**
     * Throws NoSuchBeanDefinitionException when no bean of the type exists; getBeanOrNull and
     * hasBean rely on that.
     */
    public static <T> T getBean(Class<T> clazz) {
        return clazz.cast(getInstance().getACBF().getBean(clazz));
    }

    /**
     * <p>Fetches a bean with {@link #getBean(Class)}, or returns null if the bean does not exist. Some beans
     * are not loaded depending on the usecase of the DSS instance, which leads to lots of {@link NoSuchBeanDefinitionException}.
     * This method simplifies catching and handling these exceptions.</p>
     * @param clazz Class of the bean to retrieve from the application context
     * @param <T> the class of the bean to retrieve from the application context
     * @return the bean, or null if the bean could not be found
     */
    public static <T> @Nullable T getBeanOrNull(Class<T> clazz) {
        try {
            return getBean(clazz);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    public static ApplicationContext getApplicationContext() {
        return getInstance().appContext;
    }

    /**
     * Fetches the bean itself, so it may trigger the bean's creation; hasBeanNames only looks up
     * the names registered for the type.
     */
    public boolean hasBean(Class<?> clazz) {
        try {
            getBean(clazz);
            return true;
        } catch (NoSuchBeanDefinitionException e) {
            return false;
        }
    }

    /**
     * Any exception yields false, including a ClassCastException when the factory is not a
     * DefaultListableBeanFactory.
     */
    public boolean hasBeanNames(Class<?> clazz) {
        try {
            DefaultListableBeanFactory reg = (DefaultListableBeanFactory) appContext.getAutowireCapableBeanFactory();

            return reg.getBeanNamesForType(clazz).length > 0;
        } catch(Exception e) {
            return false;
        }
    }

    public ConfigurableBeanFactory getConfigurableBeanFactory() {
        return (ConfigurableBeanFactory) appContext.getAutowireCapableBeanFactory();
    }


    /**
     * Spring's registerSingleton rejects a name that is already bound, so registering twice under
     * one name fails.
     */
    public void registerSingletonBean(String ifaceName, Object singleton) {
        ConfigurableBeanFactory reg = (ConfigurableBeanFactory) appContext.getAutowireCapableBeanFactory();
        reg.registerSingleton(ifaceName, singleton);
    }

    public void unregisterSingletonBean(String ifaceName) {
        DefaultListableBeanFactory reg = (DefaultListableBeanFactory) appContext.getAutowireCapableBeanFactory();
        reg.destroySingleton(ifaceName);
    }

    /**
     * Needs an accessible no-arg constructor; the object is autowired before it is registered, and
     * any failure is rethrown wrapped in a RuntimeException.
     */
    public void registerAndAutowire(Class<?> iface) {
        try {
            Object singleton = iface.getDeclaredConstructor().newInstance();
            autowire(singleton);
            registerSingletonBean(iface.getCanonicalName(), singleton);
        } catch (Exception e) {
            throw new RuntimeException("Failed to instantiate", e);
        }
    }

    public void registerAndAutowire(Class<?> iface, Object singleton) {
        autowire(singleton);
        registerSingletonBean(iface.getCanonicalName(), singleton);
    }

    /**
     * Uses the runtime class name, so a subclass instance is registered under its own name, not
     * under an interface's name.
     */
    public void registerAndAutowireInstance(Object singleton) {
        autowire(singleton);
        registerSingletonBean(singleton.getClass(), singleton);
    }

    public void registerSingletonBean(Class<?> iface, Object singleton) {
        registerSingletonBean(iface.getCanonicalName(), singleton);
    }

    /**
     * Synchronized makes the check-then-register step atomic only among callers of this method.
     * Any bean whose type matches iface blocks registration, whatever its name.
     */
    public synchronized void registerSingletonBeanIfNotPresent(Class<?> iface, Object singleton) {
        if (!hasBeanNames(iface)) {
            registerSingletonBean(iface.getCanonicalName(), singleton);
        }
    }

    public void registerSingletonBeanInstance(Object singleton) {
        registerSingletonBean(singleton.getClass(), singleton);
    }

    public void unregisterSingletonBean(Class<?> iface) {
        unregisterSingletonBean(iface.getCanonicalName());
    }

    /**
     * Uses the static instance directly, so it requires that the bean and its context already be
     * set.
     */
    public static void onDSSStarted() {
        logger.info("Publishing event " + DSSStartedEvent.class.getSimpleName());
        instance.appContext.publishEvent(new DSSStartedEvent(instance));
    }

    /**
     * Static field, so it is initialized when the class loads, before any method here can run.
     */
    static DKULogger logger = DKULogger.getLogger("dku.springutils");

}

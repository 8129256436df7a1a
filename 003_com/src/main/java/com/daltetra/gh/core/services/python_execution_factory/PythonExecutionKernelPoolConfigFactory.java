/*
 * Chooses at startup which Python kernel pool implementation becomes the application's bean: a
 * no-op pool when the stored internal settings say the database was imported from a diagnosis, and
 * the real pool otherwise. The bean method creates the chosen class through its no-argument
 * constructor by reflection. Once all singletons exist, the factory works out the choice again and
 * checks that the registered bean really has that class. A bean of any other class makes startup
 * fail with a bean definition error.
 */
package com.daltetra.gh.core.services.python_execution_factory;

import com.daltetra.gh.core.models.configuration.DkuInternalSettingsGovernConfiguration;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionKernelPool;
import com.daltetra.gh.core.services.python_execution.PythonExecutionKernelPool;
import com.daltetra.gh.core.services.python_execution.PythonExecutionKernelPoolNoOp;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PythonExecutionKernelPoolConfigFactory implements SmartInitializingSingleton {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private IGovernConfigurationDAO governConfigurationDAO;

    @Bean
    public IPythonExecutionKernelPool pythonExecutionKernelPool() throws IOException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        return getCorrectPythonExecutionKernelPool().getDeclaredConstructor().newInstance();
    }

    @NonNull
    public Class<? extends IPythonExecutionKernelPool> getCorrectPythonExecutionKernelPool() throws IOException {
        // The stored internal settings entry is cast to the settings type. A missing entry yields
        // null and selects the real pool.
        DkuInternalSettingsGovernConfiguration defaultParams = (DkuInternalSettingsGovernConfiguration) governConfigurationDAO.getOrNull("dku-internal-settings");
        if (null != defaultParams && defaultParams.databaseImportedFromDiagnosis) {
            return PythonExecutionKernelPoolNoOp.class;
        }
        return PythonExecutionKernelPool.class;
    }

    @Override
    public void afterSingletonsInstantiated() throws BeansException {
        try {
            assertSingletonBeanClass(IPythonExecutionKernelPool.class, getCorrectPythonExecutionKernelPool());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private <T> void assertSingletonBeanClass(Class<T> interfaceType,
                                              Class<? extends T> requiredImplementationType) {

        // getBean by interface type expects exactly one matching bean. isAssignableFrom also
        // accepts subclasses of the required class.
        Class<?> actualType = ctx.getBean(interfaceType).getClass();
        if (!requiredImplementationType.isAssignableFrom(actualType)) {
            throw new BeanDefinitionStoreException("Bean for interface " + interfaceType.getName() +
                    " must be " + requiredImplementationType.getName() +
                    ", but got: " + actualType.getName());
        }
    }
}

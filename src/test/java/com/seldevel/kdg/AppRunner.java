/*
 * Gives every test method its own Robolectric sandbox, while the Backend and HTTP classes stay
 * shared by all sandboxes, and shuts down the metrics SDK after each test.
 */
package com.seldevel.kdg;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the app's host: each test gets a fresh sandbox, as each start of the app gets a fresh
 * process (the app keeps its state in statics), and the backend stand-in stays outside the sandboxes
 * (one server for all tests).
 */
public class AppRunner extends RobolectricTestRunner {
  public static final String TABLET = "sw800dp-w1280dp-h800dp-xlarge-land-mdpi";

  public AppRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("stubs.backend")
        .doNotAcquirePackage("org.apache.http.")
        .doNotAcquireClass("fresh.process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
  }

  /**
   * The end of the test's process: a process that ends closes its sockets, an abandoned sandbox does
   * not, so the metrics SDK's local proxy (which picks the first free port) is shut down here.
   */
  @Override
  protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
    try {
      // Loaded through the sandbox's class loader, so it reaches that sandbox's SDK instance and
      // not a separate copy.
      Class<?> pegasus = bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass("com.rensarix.android.IQPegasus");
      Object instance = pegasus.getMethod("getInstance").invoke(null);
      // getInstance gives null when the SDK never started, and then there is nothing to shut down.
      if (instance != null) pegasus.getMethod("shutdown", boolean.class).invoke(instance, false);
    } catch (ReflectiveOperationException e) {
      // A missing class or method ends the run with an error, not a silent leak.
      throw new IllegalStateException(e);
    } finally {
      // Robolectric's own teardown runs even if the shutdown throws.
      super.afterTest(method, bootstrappedMethod);
    }
  }

  /** -Dkdg.device=tablet: the tablet configuration for tests that name none (a Robolectric plug-in). */
  public static class DeviceConfig implements GlobalConfigProvider {
    @Override
    public Config get() {
      // Without the property this is an empty configuration, leaving Robolectric's defaults and
      // each test's own @Config in force.
      Config.Builder config = new Config.Builder();
      return ("tablet".equals(System.getProperty("kdg.device")) ? config.setQualifiers(TABLET) : config).build();
    }
  }
}

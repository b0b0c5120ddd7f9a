package com.seldevel.kdg;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the app's host: the backend stand-in stays outside the sandbox (one server for all
 * tests), and -Dkdg.device=tablet gives the tablet configuration to tests that name none.
 */
public class AppRunner extends RobolectricTestRunner {
  public static final String TABLET = "sw800dp-w1280dp-h800dp-xlarge-land-mdpi";

  public AppRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("stubs.backend").build();
  }

  @Override
  protected Config buildGlobalConfig() {
    Config config = super.buildGlobalConfig();
    return "tablet".equals(System.getProperty("kdg.device"))
        ? new Config.Builder(config).setQualifiers(TABLET).build() : config;
  }
}

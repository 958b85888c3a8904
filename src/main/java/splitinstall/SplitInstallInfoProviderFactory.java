/*
 * Provider that builds a new SplitInstallInfoProvider on each get call, using the context the
 * wrapped provider returns at that moment.
 */
package splitinstall;

import android.content.Context;

import util.Provider;

public final class SplitInstallInfoProviderFactory implements Provider {
  private final Provider<Context> contextProvider;

  @Override
  public final Object get() {
    return new SplitInstallInfoProvider(contextProvider.get());
  }

  public SplitInstallInfoProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

}

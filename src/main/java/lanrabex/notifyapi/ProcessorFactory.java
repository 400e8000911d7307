/*
 * A Dagger factory that builds a NetworkUserPropertySetter whose only constructor argument is a
 * lazily resolved MessageExtras. Each get() call returns a new setter with its own Lazy wrapper.
 */
package lanrabex.notifyapi;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ProcessorFactory implements Factory<ru.pelraro.lanrabex.api.NetworkUserPropertySetter> {
  public final Provider<lanrabex.actions.StateActionHandler> stateActionHandlerProvider;

  // get() does not call this provider; the Lazy wrapper calls it at most once, when the setter
  // first reads the MessageExtras value.
  public final Provider<lanrabex.request.MessageExtras> messageExtrasProvider;

  public ProcessorFactory(Provider<lanrabex.actions.StateActionHandler> stateActionHandlerProvider,
      Provider<lanrabex.request.MessageExtras> messageExtrasProvider) {
    this.stateActionHandlerProvider = stateActionHandlerProvider;
    this.messageExtrasProvider = messageExtrasProvider;
  }

  @Override
  public ru.pelraro.lanrabex.api.NetworkUserPropertySetter get() {
    DoubleCheck.lazy(stateActionHandlerProvider);
    return new ru.pelraro.lanrabex.api.NetworkUserPropertySetter(DoubleCheck.lazy(messageExtrasProvider));
  }
}

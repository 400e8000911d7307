/*
 * Supplies a Dagger factory that builds a new EventDbHelper on every get call, taking the Context
 * from the injected provider at that moment; it keeps no instance of its own.
 */
package lanrabex.events;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import ru.pelraro.lanrabex.storage.eventsdb.EventDbHelper;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class EventDbFactory implements Factory<EventDbHelper> {
  public final Provider<Context> contextProvider;

  public EventDbFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EventDbHelper get() {
    return new EventDbHelper(contextProvider.get());
  }
}

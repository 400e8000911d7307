/*
 * Builds an EventStorage from six providers. The context, SQLite helper, uncaught-exception
 * handler, context holder and event bus are each resolved when get is called. The settings
 * provider is instead wrapped in DoubleCheck.lazy, so the storage resolves the settings only on
 * first use and then reuses that value. This factory itself keeps no instance, so every get call
 * returns a new storage.
 */
package lanrabex.events;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lanrabex.di.ExceptionHandlerFactory;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.storage.eventsdb.EventStorage;
import ru.pelraro.notify.core.api.NotifyModule;

@ScopeMetadata("ru.pelraro.lanrabex.api.NotificationScope")
@QualifierMetadata
@DaggerGenerated
public final class EventStoreFactory implements Factory<EventStorage> {
  public final Provider<Context> contextProvider;

  public final Provider<SQLiteOpenHelper> sqlHelperProvider;

  public final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider;

  public final Provider<NotifyModule.ContextHolder> contextHolderProvider;

  public final Provider<EventBus> eventBusProvider;

  public final Provider<NotifyApiSettings> settingsProvider;

  public EventStoreFactory(Provider<Context> contextProvider,
      Provider<SQLiteOpenHelper> sqlHelperProvider,
      ExceptionHandlerFactory exceptionHandlerProvider,
      Provider<NotifyModule.ContextHolder> contextHolderProvider, Provider<EventBus> eventBusProvider,
      Provider<NotifyApiSettings> settingsProvider) {
    this.contextProvider = contextProvider;
    this.sqlHelperProvider = sqlHelperProvider;
    // The ExceptionHandlerFactory argument is stored as a Provider of UncaughtExceptionHandler, so
    // it must be that type or a subtype.
    this.exceptionHandlerProvider = exceptionHandlerProvider;
    this.contextHolderProvider = contextHolderProvider;
    this.eventBusProvider = eventBusProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public EventStorage get() {
    return new EventStorage(contextProvider.get(), sqlHelperProvider.get(), exceptionHandlerProvider.get(), contextHolderProvider.get(), eventBusProvider.get(), DoubleCheck.lazy(settingsProvider));
  }
}

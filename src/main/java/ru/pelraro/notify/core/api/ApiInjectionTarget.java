package ru.pelraro.notify.core.api;

/**
 * Marker of objects that NotificationFactory.injectApi hands to the API component for injection.
 */
public interface ApiInjectionTarget {
}

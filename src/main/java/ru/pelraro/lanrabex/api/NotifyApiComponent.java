/*
 * Declares the Dagger graph that supplies the NotificationApi instance and fills dependencies into
 * the notify logic classes and any ApiInjectionTarget. It draws on three modules and on what
 * AppComponent exports, so NotificationFactory must supply an AppComponent before get() or
 * inject() can run.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import dagger.Component;

import lanrabex.di.AppComponent;
import lanrabex.logic.NotifyBannerLogicStateFactory;
import lanrabex.logic.NotifyInAppLogicStateFactory;
import lanrabex.logic.NotifyPushLogicStateFactory;
import lanrabex.notifylogic.BaseNotifyLogic;
import lanrabex.notifyapi.ActivityTrackingModule;

import ru.pelraro.notify.core.api.ApiInjectionTarget;
import ru.pelraro.notify.core.api.NotifyModule;

/**
 * Two different NotifyModule classes are listed: one from lanrabex.notifyapi and the imported one
 * from notify.core.api.
 */
@Component(modules = {lanrabex.notifyapi.NotifyModule.class, NotifyModule.class, ActivityTrackingModule.class}, dependencies = AppComponent.class)
public interface NotifyApiComponent {

    NotificationApi get();

    void inject(@NonNull BaseNotifyLogic target);

    void inject(@NonNull NotifyInAppLogicStateFactory target);

    void inject(@NonNull NotifyPushLogicStateFactory target);

    void inject(@NonNull NotifyBannerLogicStateFactory target);

    // NotificationFactory.injectApi reaches this through its static component, which is set only
    // after get() or ensureComponent has run.
    void inject(@NonNull ApiInjectionTarget target);

}

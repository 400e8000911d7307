/*
 * Groups lazily provided Initializable plugins with an initialize step.
 */
package ru.pelraro.notify.core.api;

import dagger.Lazy;

import lanrabex.di.Initializable;

import java.util.List;

public interface ApiGroup {
    List<Lazy<Initializable>> getPlugins();
    void initialize();
}

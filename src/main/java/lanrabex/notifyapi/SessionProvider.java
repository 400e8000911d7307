/*
 * Exposes the current AppSession to components that depend on sessions.
 */
package lanrabex.notifyapi;

import lanrabex.di.Initializable;

public interface SessionProvider extends Initializable {
    @Override // lanrabex.di.Initializable
    void initialize();

    AppSession getSession();
}

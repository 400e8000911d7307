/*
 * Bundles the in-app manager and banner manager into one component that can be initialized.
 */
package lanrabex.banner;

import lanrabex.di.Initializable;

public interface BannerComponent extends Initializable {
    @Override
    void initialize();

    InAppManager getInAppManager();

    BannerManager getBannerManager();
}

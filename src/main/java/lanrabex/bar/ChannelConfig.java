/*
 * Supplies string resource ids for the high- and low-importance channels NotificationBarManager
 * creates, plus the resource resolved as the high channel's light color.
 */
package lanrabex.bar;

import androidx.annotation.StringRes;

public abstract class ChannelConfig {
    @StringRes
    public abstract int getLowChannelIdRes();

    @StringRes
    public abstract int getLowChannelNameRes();

    @StringRes
    public abstract int getLowChannelDescriptionRes();

    @StringRes
    public abstract int getHighChannelIdRes();

    @StringRes
    public abstract int getHighChannelNameRes();

    @StringRes
    public abstract int getHighChannelDescriptionRes();

    @StringRes
    public abstract int getLightColorRes();
}

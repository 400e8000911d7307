package lanrabex.bar;

import javax.inject.Inject;

import ru.pelraro.lanrabex.R;

/**
 * The library's own channel resources. The HIGH and LOW channel ids are the ones that
 * ContentNotification posts to.
 */
public final class DefaultChannelConfig extends ChannelConfig {

    /**
     * The injectable constructor lets the dependency graph provide this configuration wherever a
     * ChannelConfig is needed.
     */
    @Inject
    public DefaultChannelConfig() {
    }

    /**
     * Id of the LOW channel.
     */
    @Override
    public int getLowChannelIdRes() {
        return R.string.lanrabex_low_notification_id;
    }

    /**
     * Name of the LOW channel.
     */
    @Override
    public int getLowChannelNameRes() {
        return R.string.lanrabex_low_notification_name;
    }

    /**
     * Description of the LOW channel.
     */
    @Override
    public int getLowChannelDescriptionRes() {
        return R.string.lanrabex_low_notification_description;
    }

    /**
     * Id of the HIGH channel.
     */
    @Override
    public int getHighChannelIdRes() {
        // The id is the channel key that notifications are posted under, so changing it makes the
        // system treat the HIGH channel as a new one.
        return R.string.lanrabex_high_notification_id;
    }

    /**
     * Name of the HIGH channel.
     */
    @Override
    public int getHighChannelNameRes() {
        return R.string.lanrabex_high_notification_name;
    }

    /**
     * Description of the HIGH channel.
     */
    @Override
    public int getHighChannelDescriptionRes() {
        return R.string.lanrabex_high_notification_description;
    }

    /**
     * Light colour of the HIGH channel: the name of the library's accent colour.
     */
    @Override
    public int getLightColorRes() {
        // Gives a string resource that holds the colour's resource name, not a colour resource
        // itself.
        return R.string.lanrabex_resource_color_id;
    }
}

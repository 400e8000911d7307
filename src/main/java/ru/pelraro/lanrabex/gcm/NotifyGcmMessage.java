/*
 * Models an incoming push message and checks it only when it is read. Most fields are private and
 * no code here assigns them, so they are filled from outside the class; the require* accessors
 * check on each read whether a value is present and of the right type, and throw
 * IllegalContentException instead of returning bad data. The top-level type decides which of
 * notification, inapp or banner may be read, and requireNotification, requireInApp and
 * requireBanner refuse the other two. Nested toasts, buttons, images and activities refer to
 * landings by string id, which findLanding resolves against a landing map, with shared DISMISS and
 * OPEN_MAIN instances answering two reserved ids. Tracking id, push id and metadata JSON are
 * derived from the metadata object on first use and cached in transient fields.
 */
package ru.pelraro.lanrabex.gcm;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lanrabex.annotation.SerializedName;
import lanrabex.support.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.utils.Gsonable;

public final class NotifyGcmMessage implements Gsonable
{
	/**
	 * Zero-length shared arrays returned by actionsOrEmpty and buttonsOrEmpty, so callers can
	 * iterate without null checks; having no elements, one instance can be shared by every caller.
	 */
	private static final Notification.Action[] EMPTY_ACTIONS = {};
	private static final Notification.Button[] EMPTY_BUTTONS = {};
	private static final Notification.Landing DISMISS;
	private static final Notification.Landing OPEN_MAIN;

	/**
	 * Both reserved landings carry only a type, so getWebLink and getDeepLink on them throw, and
	 * getActivity returns their unset activity.
	 */
	static
	{
		DISMISS = new Notification.Landing();
		Notification.Landing.setType(DISMISS, Notification.Landing.LandingType.DISMISS);

		OPEN_MAIN = new Notification.Landing();
		Notification.Landing.setType(OPEN_MAIN, Notification.Landing.LandingType.OPEN_MAIN);
	}

	public enum MessageType
	{
		@SerializedName("ping")
		PING,

		@SerializedName("notification")
		NOTIFICATION,

		@SerializedName("fetch_content")
		FETCH_CONTENT,

		@SerializedName("inapp")
		INAPP,

		@SerializedName("banner")
		BANNER
	}

	public enum AppStateCondition
	{
		@SerializedName("any")
		ANY,

		@SerializedName("background")
		BACKGROUND,

		@SerializedName("foreground")
		FOREGROUND
	}

	public enum ChannelImportance
	{
		@SerializedName("default")
		DEFAULT,

		@SerializedName("high")
		HIGH,

		@SerializedName("low")
		LOW
	}

	/**
	 * Checked exception used for every content check failure in this class; callers must catch it
	 * to reject a malformed message.
	 */
	public static final class IllegalContentException extends Exception
	{
		public IllegalContentException(String message)
		{
			super(message);
		}
	}

	/**
	 * Returns the shared instance itself, so calling setType on it would change what every dismiss
	 * resolution returns.
	 */
	public static Notification.Landing getDismissLanding()
	{
		return DISMISS;
	}

	public static Notification.Landing getOpenMainLanding()
	{
		return OPEN_MAIN;
	}

	/**
	 * Maps null to the shared empty array; every actions getter in the nested types goes through
	 * here.
	 */
	public static Notification.Action[] actionsOrEmpty(Notification.Action[] actions)
	{
		return actions != null ? actions : EMPTY_ACTIONS;
	}

	public static Notification.Button[] buttonsOrEmpty(Notification.Button[] buttons)
	{
		return buttons != null ? buttons : EMPTY_BUTTONS;
	}

	/**
	 * A null color means "not set" and yields null rather than an exception; a string that
	 * Color.parseColor accepts yields its packed ARGB value, e.g. "#FF0000" gives 0xFFFF0000.
	 */
	public static Integer parseColor(String color)
		throws IllegalContentException
	{
		if (color != null)
		{
			if (!color.startsWith("#") && (color.length() == 6 || color.length() == 8))
			{
				throw new IllegalContentException("Color must start with '#' and have valid length");
			}
			// Color.parseColor throws IllegalArgumentException for formats it does not know;
			// turning that into the checked exception makes a bad color fail the whole read.
			try
			{
				return Color.parseColor(color);
			} catch (IllegalArgumentException ignored)
			{
				throw new IllegalContentException("Illegal color format");
			}
		}
		return null;
	}

	/**
	 * Null and empty strings are both rejected, since TextUtils.isEmpty is true for either;
	 * identifier names the field only in the error log.
	 */
	public static String requireString(String string, String identifier)
		throws IllegalContentException
	{
		if (!TextUtils.isEmpty(string))
		{
			return string;
		}
		DebugLog.logError("NotifyGcmMessage", identifier + " must be set");
		throw new IllegalContentException("Alias must be set");
	}

	/**
	 * Returns Object, so each caller casts back to the field's own type.
	 */
	@NonNull
	public static Object requireValue(@NonNull String identifier, @Nullable Object value)
		throws IllegalContentException
	{
		if (value != null)
		{
			return value;
		}
		DebugLog.logError("NotifyGcmMessage", identifier + " must be set");
		throw new IllegalContentException("Alias must be set");
	}

	/**
	 * Starts at 0; setTimestamp overwrites it.
	 */
	private long timestamp = 0;

	/**
	 * Lazily filled caches: once non-null, getTrackingId, getPushId and getMetadataJson return
	 * them without reading metadata again.
	 */
	public transient String messageId;
	public transient String pushId;
	public transient String metadataJson;

	/**
	 * Source JSON for tracking id, push id and metadataJson.
	 */
	private JSONObject metadata;

	private Long ttl;

	/**
	 * Primitive, so it reads 0 when never set.
	 */
	private long issue_time;

	/**
	 * May be null in storage; requireType throws on null, while the payload accessors compare
	 * against it and print "null" in their messages.
	 */
	@Nullable
	private MessageType type;

	/**
	 * Read by isDeleted; only exactly 1 counts as true, and null or any other number is false.
	 */
	private Integer deleted;

	private Integer push_status_required;

	private Integer send_events_immediately;

	private Notification notification;

	private InApp inapp;

	private Banner banner;

	/**
	 * Banner payload; the landing map and icons are required on read, while getTimestamp may
	 * return null despite the field annotation.
	 */
	public static final class Banner implements Gsonable
	{
		@NonNull
		private Long timestamp;

		@NonNull
		private Map<String, Notification.Landing> landings;

		@NonNull
		private Notification.Icon[] icons;

		@Nullable
		public Long getTimestamp()
		{
			return timestamp;
		}

		@NonNull
		public Map<String, Notification.Landing> requireLandings()
			throws IllegalContentException
		{
			//noinspection unchecked
			return (Map<String, Notification.Landing>)requireValue("Landings", landings);
		}

		@NonNull
		public Notification.Icon[] requireIcons()
			throws IllegalContentException
		{
			return (Notification.Icon[])requireValue("Icons", icons);
		}
	}

	/**
	 * In-app message display and trigger rules; several getters supply defaults when a field is
	 * absent: an empty trigger list, mode ALL, minimum show timeout 0, single-session true and
	 * no-check false.
	 */
	public static final class InApp implements Gsonable
	{
		public enum TriggerMode
		{
			@SerializedName("all")
			ALL,

			@SerializedName("any")
			ANY
		}

		/**
		 * Only the name is required; value may be null, and timeout defaults to 0 when absent.
		 */
		public static final class TriggerEvent implements Gsonable
		{
			private String name;

			private String value;

			private Integer timeout;

			public String requireName()
				throws IllegalContentException
			{
				return requireString(name, "TriggerEventName");
			}

			public Integer getTimeout()
				throws IllegalContentException
			{
				return timeout != null ? timeout : 0;
			}

			@Nullable
			public String getValue()
				throws NotifyGcmMessage.IllegalContentException
			{
				return value;
			}

			@Override
			public String toString()
			{
				return "TriggerEvent{" +
					"name='" + name + '\'' +
					", timeout=" + timeout +
					", value='" + value + '\'' +
					'}';
			}
		}

		@NonNull
		private String inapp_landing;

		@NonNull
		private Map<String, Notification.Landing> landing;

		@NonNull
		private Boolean no_check_before_showing;

		@NonNull
		private Integer track_single_session;

		@NonNull
		private Long max_track_time;

		@NonNull
		private Long min_show_timeout;

		@NonNull
		private Integer show_count_limit;

		@NonNull
		private Long show_count_period;

		@Nullable
		private String show_time_start;

		@Nullable
		private String show_time_end;

		@NonNull
		private Long timestamp;

		@Nullable
		private List<TriggerEvent> trigger_events;

		@Nullable
		private TriggerMode trigger_mode;

		@Nullable
		public Integer getShowCountLimit()
		{
			return show_count_limit;
		}

		@NonNull
		public String requireInAppLanding()
			throws IllegalContentException
		{
			return requireString(inapp_landing, "InAppLanding");
		}

		public Long getTimestamp()
		{
			return timestamp;
		}

		@NonNull
		public Map<String, Notification.Landing> requireLandingMap()
			throws IllegalContentException
		{
			//noinspection unchecked
			return (Map<String, Notification.Landing>)requireValue("InAppLandingMap", landing);
		}

		@NonNull
		public List<TriggerEvent> getTriggerEvents()
		{
			// Replaces null with an immutable empty list and stores it, so later calls return the
			// same instance and callers cannot add to it.
			if (trigger_events == null)
			{
				trigger_events = Collections.emptyList();
			}
			return trigger_events;
		}

		@Nullable
		public boolean isTrackSingleSession()
		{
			// Here null counts as true, unlike the Notification flags where null means false; a
			// set value is true only when exactly 1, so 0 or 2 give false.
			return track_single_session == null || track_single_session == 1;
		}

		@NonNull
		public TriggerMode getTriggerMode()
		{
			// Stores ALL in the field on the first call when absent, so later calls skip the
			// check.
			return trigger_mode != null ? trigger_mode : (trigger_mode = TriggerMode.ALL);
		}

		@Nullable
		public Long getMaxTrackTime()
		{
			return max_track_time;
		}

		@NonNull
		public long getMinShowTimeout()
		{
			// Unboxes to a primitive, giving 0 when absent.
			return min_show_timeout != null ? min_show_timeout : 0;
		}

		@Nullable
		public Long getShowCountPeriod()
		{
			return show_count_period;
		}

		@Nullable
		public String getShowTimeStart()
		{
			return show_time_start;
		}

		@Nullable
		public String getShowTimeEnd()
		{
			return show_time_end;
		}

		public boolean isNoCheckBeforeShowing()
		{
			// Null counts as false.
			return no_check_before_showing != null && no_check_before_showing;
		}
	}

	/**
	 * System notification payload: toast content, sound, vibration and LED flags, channel and
	 * group settings, the app-state condition, and the landing map that ids in toasts, buttons and
	 * images resolve against.
	 */
	public static final class Notification implements Gsonable
	{
		/**
		 * Resolution order is: reject a null map or empty id, then match the reserved names
		 * case-insensitively, then look up the map. So "Dismiss" returns the shared DISMISS even
		 * if the map has its own "Dismiss" key, yet findLanding("open_main", null) still throws
		 * because the map is checked first.
		 */
		public static Landing findLanding(@NonNull String landing, @Nullable Map<String, Landing> landingMap)
			throws IllegalContentException
		{
			if (landingMap == null || TextUtils.isEmpty(landing))
			{
				DebugLog.logErrorFormat("ERROR", "%s - %s", landing, landingMap);
				throw new NotifyGcmMessage.IllegalContentException("Landing must be configured");
			}
			if (Landing.LandingType.DISMISS.name().equalsIgnoreCase(landing))
			{
				return DISMISS;
			}
			if (Landing.LandingType.OPEN_MAIN.name().equalsIgnoreCase(landing))
			{
				return OPEN_MAIN;
			}

			// Plain map lookup, so case matters: a key "Promo" is not found by "promo".
			Landing result = landingMap.get(landing);
			if (result == null)
			{
				throw new IllegalContentException("Landing not found in dictionary");
			}
			return result;
		}

		/**
		 * Name and type are required on read; value is optional.
		 */
		public static final class Action implements Gsonable
		{
			public enum ActionType
			{
				@SerializedName("event")
				EVENT,

				@SerializedName("callback")
				CALLBACK
			}

			private String name;

			private String value;

			@Nullable
			private ActionType type;

			@NonNull
			public String getName()
				throws IllegalContentException
			{
				return requireString(name, "Name");
			}

			@Nullable
			public String getValue()
			{
				return value;
			}

			@NonNull
			public ActionType getType()
				throws IllegalContentException
			{
				if (type == null)
				{
					throw new IllegalContentException("ActionType cannot be null!");
				}
				return type;
			}
		}

		/**
		 * Landing id and icon URL are required; open actions default to empty.
		 */
		public static final class Icon implements Gsonable
		{
			@NonNull
			private String landingId;

			@NonNull
			private String icon_url;

			@NonNull
			private Action[] open_actions;

			@NonNull
			public String getLandingId()
				throws IllegalContentException
			{
				return requireString(landingId, "Landing");
			}

			@NonNull
			public String getIconUrl()
				throws IllegalContentException
			{
				return requireString(icon_url, "IconUrl");
			}

			@NonNull
			public Action[] getOpenActions()
			{
				return actionsOrEmpty(open_actions);
			}
		}

		/**
		 * Image element that resolves its own landing id through findLanding.
		 */
		public static final class BigImage implements Gsonable
		{
			private String landing;

			private Action[] actions;

			@NonNull
			public Action[] getActions()
			{
				return actionsOrEmpty(actions);
			}

			@NonNull
			public Landing resolveLanding(@Nullable Map<String, Notification.Landing> landingMap)
				throws IllegalContentException
			{
				return findLanding(landing, landingMap);
			}
		}

		/**
		 * Toast content; title and content are returned unchecked, while the big content and icon
		 * getters fall back to other fields.
		 */
		public static final class Toast implements Gsonable
		{
			private String accent_color;

			private String title;

			private String public_title;

			private String content;

			private String public_content;

			private String big_content;

			private String icon_url;

			private String big_image_url;

			private String icon_name;

			private Action[] open_actions;

			private Action[] dismiss_actions;

			private Button[] buttons;

			private String landing;

			@NonNull
			public String getTitle()
			{
				return title;
			}

			@NonNull
			public String getContent()
			{
				return content;
			}

			@Nullable
			public String getBigContent()
			{
				// Falls back when big_content is null or empty, e.g. big_content "" with content
				// "Hi" gives "Hi".
				if (TextUtils.isEmpty(big_content))
				{
					return content;
				}
				return big_content;
			}

			@Nullable
			public String getPublicTitle()
			{
				return public_title;
			}

			@Nullable
			public String getPublicContent()
			{
				return public_content;
			}

			@Nullable
			public String getIconUrlOrBigImage()
			{
				// icon_url "" with big_image_url "x" gives "x"; when both are empty, big_image_url
				// is returned as is.
				return TextUtils.isEmpty(icon_url) ? big_image_url : icon_url;
			}

			@Nullable
			public String getBigImageUrl()
			{
				return big_image_url;
			}

			@NonNull
			public Action[] getOpenActions()
			{
				return actionsOrEmpty(open_actions);
			}

			@NonNull
			public Action[] getDismissActions()
			{
				return actionsOrEmpty(dismiss_actions);
			}

			@NonNull
			public Button[] getButtons()
			{
				return buttonsOrEmpty(buttons);
			}

			/**
			 * Returns the resolved Landing object, whereas requireLanding only checks that the id
			 * string is non-empty.
			 */
			@NonNull
			public Landing resolveLanding(@Nullable Map<String, Notification.Landing> landingMap)
				throws IllegalContentException
			{
				return findLanding(landing, landingMap);
			}

			@NonNull
			public String requireLanding()
				throws IllegalContentException
			{
				return requireString(landing, "Landing");
			}

			@Nullable
			public String getIconName()
			{
				return icon_name;
			}

			/**
			 * Parsed again on every call; null when unset.
			 */
			@Nullable
			public Integer getAccentColor()
				throws IllegalContentException
			{
				return parseColor(accent_color);
			}
		}

		/**
		 * Button text and landing id are required on read; the icon name is optional and actions
		 * default to empty.
		 */
		public static final class Button implements Gsonable
		{
			private String landing;

			private String text;

			private String icon_name;

			private Action[] actions;

			@NonNull
			public Action[] getActions()
			{
				return actionsOrEmpty(actions);
			}

			@NonNull
			public String getText()
				throws IllegalContentException
			{
				return requireString(text, "Text");
			}

			@NonNull
			public String getLanding()
				throws IllegalContentException
			{
				return requireString(landing, "Landing");
			}

			@NonNull
			public Landing resolveLanding(@Nullable Map<String, Notification.Landing> landingMap)
				throws IllegalContentException
			{
				return findLanding(landing, landingMap);
			}

			@Nullable
			public String getIconName()
			{
				return icon_name;
			}
		}

		/**
		 * Its type decides which of activity, deeplink or weblink may be read; the link getters
		 * throw when the type does not match.
		 */
		public static final class Landing implements Gsonable
		{
			public enum LandingType
			{
				@SerializedName("activity")
				ACTIVITY,

				@SerializedName("webview")
				WEBVIEW,

				@SerializedName("deeplink")
				DEEPLINK,

				@SerializedName("weblink")
				WEBLINK,

				@SerializedName("share")
				SHARE,

				@SerializedName("dismiss")
				DISMISS,

				@SerializedName("open_main")
				OPEN_MAIN
			}

			/**
			 * Title and content are required; image URLs and both color schemes are optional and
			 * returned as stored.
			 */
			public static final class Template implements Gsonable
			{
				private String title;

				private String content;

				private String top_image_url;

				private String image_url;

				private String dm_image_url;

				private ColorScheme colors;

				private ColorScheme dm_colors;

				@Nullable
				public String getTopImageUrl()
				{
					return top_image_url;
				}

				@NonNull
				public String getTitle()
					throws IllegalContentException
				{
					return requireString(title, "Title");
				}

				@NonNull
				public String getContent()
					throws IllegalContentException
				{
					return requireString(content, "Content");
				}

				@Nullable
				public ColorScheme getColors()
					throws IllegalContentException
				{
					return colors;
				}

				@Nullable
				public ColorScheme getDmColors()
					throws IllegalContentException
				{
					return dm_colors;
				}

				@Nullable
				public String getDmImageUrl()
				{
					return dm_image_url;
				}

				@Nullable
				public String getImageUrl()
				{
					return image_url;
				}
			}

			/**
			 * Activity landing content; the template is required, while actions and buttons
			 * default to empty arrays.
			 */
			public static final class Activity implements Gsonable
			{
				private Template template;

				private Action[] open_actions;

				private BigImage[] img_actions;

				private Action[] dismiss_actions;

				/**
				 * Defaults to "DISMISS", which findLanding matches case-insensitively to the
				 * shared DISMISS, so an unset dismiss landing still resolves as long as the map is
				 * non-null.
				 */
				private String dismiss_landing = LandingType.DISMISS.name();

				private Button[] buttons;

				@NonNull
				public Landing resolveDismissLanding(@Nullable Map<String, Landing> landingMap)
					throws IllegalContentException
				{
					return findLanding(dismiss_landing, landingMap);
				}

				@NonNull
				public Action[] getOpenActions()
				{
					return actionsOrEmpty(open_actions);
				}

				@Nullable
				public BigImage[] getImgActions()
				{
					return img_actions;
				}

				@NonNull
				public Action[] getDismissActions()
				{
					return actionsOrEmpty(dismiss_actions);
				}

				@NonNull
				public Button[] getButtons()
				{
					return buttonsOrEmpty(buttons);
				}

				@NonNull
				public Template getTemplate()
					throws IllegalContentException
				{
					return (Template)requireValue("Template", template);
				}
			}

			public static final class Link implements Gsonable
			{
				private String url;

				@NonNull
				public String getUrl()
					throws IllegalContentException
				{
					return requireString(url, "LinkUrl");
				}
			}

			public static final class WebView implements Gsonable
			{
			}

			public static final class Share implements Gsonable
			{
			}

			/**
			 * Raw color strings, parsed by parseColor on each getter call; null when unset.
			 */
			public static final class ColorScheme implements Gsonable
			{
				private String accent;

				private String close_btn;

				private String bg;

				private String text;

				private String btn_text;

				@Nullable
				public Integer getAccent()
					throws IllegalContentException
				{
					return parseColor(accent);
				}

				@Nullable
				public Integer getCloseBtn()
					throws IllegalContentException
				{
					return parseColor(close_btn);
				}

				@Nullable
				public Integer getBg()
					throws IllegalContentException
				{
					return parseColor(bg);
				}

				@Nullable
				public Integer getText()
					throws IllegalContentException
				{
					return parseColor(text);
				}

				@Nullable
				public Integer getBtnText()
					throws IllegalContentException
				{
					return parseColor(btn_text);
				}
			}

			private Activity activity;

			private Link deeplink;

			@Nullable
			private LandingType type;

			private Link weblink;

			@NonNull
			public LandingType getType()
				throws IllegalContentException
			{
				if (type == null)
				{
					throw new IllegalContentException("Type cannot be null!");
				}
				return type;
			}

			/**
			 * Static so the outer static initializer can set the type of the shared reserved
			 * landings.
			 */
			public static void setType(Landing landing, LandingType type)
			{
				landing.type = type;
			}

			@NonNull
			public Link getWebLink()
				throws IllegalContentException
			{
				// Type is checked before presence: a wrong type gives "No link for type", while
				// the right type with a missing link fails in requireValue.
				if (type == LandingType.WEBLINK)
				{
					return (Link)requireValue("WebLink", weblink);
				}
				throw new IllegalContentException("No link for type " + type);
			}

			@NonNull
			public Link getDeepLink()
				throws IllegalContentException
			{
				if (type == LandingType.DEEPLINK)
				{
					return (Link)requireValue("Link", deeplink);
				}
				throw new IllegalContentException("No link for type " + type);
			}

			@NonNull
			public Activity getActivity()
				throws IllegalContentException
			{
				// Only under ACTIVITY is a missing activity an error; for other types the stored
				// value is returned unchecked.
				if (type == LandingType.ACTIVITY)
				{
					//noinspection ConstantConditions
					return (Activity)requireValue("Activity", activity);
				}
				return activity;
			}
		}

		private Integer use_vibration;

		private Integer use_sound;

		private Integer use_led;

		private Toast toast;

		/**
		 * Default to HIGH and ANY when absent; their getters throw only if the field ends up null.
		 */
		private ChannelImportance channel_importance = ChannelImportance.HIGH;

		private String channel_id;

		private String channel_name;

		private String channel_description;

		private String group_id;

		private String group_name;

		private Integer show_expired;

		private Map<String, Landing> landing;

		private String led_color;

		private AppStateCondition required_application_state = AppStateCondition.ANY;

		private Long min_application_state_time;

		@NonNull
		public Map<String, Landing> getLandingMap()
			throws IllegalContentException
		{
			//noinspection unchecked
			return (Map<String, Landing>)requireValue("LandingMap", landing);
		}

		@NonNull
		public Toast getToast()
			throws IllegalContentException
		{
			return (Toast)requireValue("Toast", toast);
		}

		@Nullable
		public Integer getLedColor()
			throws IllegalContentException
		{
			return parseColor(led_color);
		}

		@Nullable
		public Long getMinApplicationStateTime()
		{
			return min_application_state_time;
		}

		@NonNull
		public AppStateCondition getRequiredApplicationState()
			throws IllegalContentException
		{
			if (required_application_state == null)
			{
				throw new IllegalContentException("required_application_state (AppStateCondition) cannot be null!");
			}
			return required_application_state;
		}

		public boolean isUseVibration()
		{
			// These flags treat only exactly 1 as true; null or any other number is false.
			return use_vibration != null && use_vibration == 1;
		}

		public boolean isUseSound()
		{
			return use_sound != null && use_sound == 1;
		}

		public boolean isUseLed()
		{
			return use_led != null && use_led == 1;
		}

		public boolean isShowExpired()
		{
			return show_expired != null && show_expired == 1;
		}

		@NonNull
		public ChannelImportance getChannelImportance()
			throws IllegalContentException
		{
			if (channel_importance == null)
			{
				throw new IllegalContentException("channel_importance (ChannelImpotrance) cannot be null!");
			}
			return channel_importance;
		}

		public String getChannelId()
		{
			return channel_id;
		}

		public String getChannelName()
		{
			return channel_name;
		}

		public String getChannelDescription()
		{
			return channel_description;
		}

		public String getGroupId()
		{
			return group_id;
		}

		public String getGroupName()
		{
			return group_name;
		}
	}

	private String instance_id;

	/**
	 * The type-gated accessors below compare against type before checking their payload.
	 */
	@NonNull
	public MessageType requireType()
		throws IllegalContentException
	{
		if (type == null)
		{
			throw new IllegalContentException("Type cannot be null!");
		}
		return type;
	}

	@NonNull
	public InApp requireInApp()
		throws IllegalContentException
	{
		// Type is compared first, so a message of another type fails even when inapp is present.
		if (type != MessageType.INAPP)
		{
			throw new IllegalContentException("No inapp for type " + type);
		}
		return (InApp)requireValue("InApp", inapp);
	}

	@NonNull
	public Banner requireBanner()
		throws IllegalContentException
	{
		if (type != MessageType.BANNER)
		{
			throw new IllegalContentException("No banner for type " + type);
		}
		return (Banner)requireValue("Banner", banner);
	}

	/**
	 * Returns the raw field with no type check, unlike requireInApp.
	 */
	@Nullable
	public InApp getInApp()
	{
		return inapp;
	}

	@Nullable
	public Banner getBanner()
	{
		return banner;
	}

	public boolean isDeleted()
	{
		return deleted != null && deleted == 1;
	}

	// In-app and banner messages are identified by message_id, falling back to the push id.
	public String getTrackingId()
	{
		// The result is cached in messageId; for other message types messageId is neither read nor
		// written.
		if (type == MessageType.INAPP || type == MessageType.BANNER)
		{
			if (messageId == null && metadata != null)
			{
				try
				{
					// JSONObject.getString throws JSONException when the key is missing; it is
					// caught so the push-id fallback applies, and an empty value is treated as
					// missing too.
					String value = metadata.getString("message_id");
					if (!TextUtils.isEmpty(value))
					{
						messageId = value;
					}
				} catch (JSONException ignored)
				{
				}
				if (messageId == null)
				{
					messageId = getPushId();
				}
			}
			return messageId;
		}
		return getPushId();
	}

	/**
	 * Lookup order: cached pushId, then a non-empty "push_id" from metadata, then the whole
	 * metadata serialized, e.g. metadata {"a":1} without push_id gives pushId "{"a":1}". With no
	 * metadata, the stored pushId, possibly null, is returned.
	 */
	private String getPushId()
	{
		if (pushId == null && metadata != null)
		{
			try
			{
				String value = metadata.getString("push_id");
				if (!TextUtils.isEmpty(value))
				{
					pushId = value;
				}
			}
			catch (JSONException ignored)
			{
			}
			if (pushId == null)
			{
				pushId = metadata.toString();
			}
		}
		return pushId;
	}

	public String getMetadataJson()
	{
		// Computed once from metadata and cached; later calls return the cached string.
		if (metadataJson == null && metadata != null)
		{
			metadataJson = metadata.toString();
		}
		return metadataJson;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public long getIssueTime()
	{
		return issue_time;
	}

	@Nullable
	public Long getTtl()
	{
		return ttl;
	}

	/**
	 * Null counts as false; otherwise only exactly 1 is true.
	 */
	public boolean isSendEventsImmediately()
	{
		if (send_events_immediately == null)
		{
			return false;
		}
		return send_events_immediately == 1;
	}

	/**
	 * Same rule: null is false and only 1 is true.
	 */
	public boolean isPushStatusRequired()
	{
		if (push_status_required == null)
		{
			return false;
		}
		return push_status_required == 1;
	}

	@NonNull
	public Notification requireNotification()
		throws IllegalContentException
	{
		// Type is compared before presence, as in requireInApp.
		if (type != MessageType.NOTIFICATION)
		{
			throw new IllegalContentException("No notification for type " + type);
		}
		return (Notification)requireValue("Notification", notification);
	}

	@Nullable
	public Notification getNotification()
	{
		return notification;
	}

	public String getInstanceId()
	{
		return instance_id;
	}

	@Override
	public String toString()
	{
		// The whole metadata object is printed under the "id" label.
		return "NotifyGcmMessage{"
			+ "id='" + metadata
			+ ", ttl=" + ttl
			+ ", issue_time=" + issue_time
			+ ", timestamp=" + timestamp
			+ ", type=" + type
			+ '}';
	}
}

/*
 * Builds every notify API request type and converts requests to and from ActionDescriptor so they
 * can be saved and rebuilt later. The heavier dependencies arrive as Lazy and are resolved only
 * when a request is built. Some requests receive the Lazy itself, as with the location, SIM-card
 * and disk-cache providers. The builder methods create fresh requests from explicit arguments.
 * createRequest rebuilds a request from a descriptor's type and saved data, and createDescriptor
 * maps a request back to its type tag plus serialized data. Keeping the two mappings in step is
 * what lets a descriptor round-trip.
 */
package lanrabex.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.net.MalformedURLException;
import java.util.List;

import javax.inject.Inject;

import lanrabex.core.AppInstance;
import lanrabex.core.LocationProvider;
import lanrabex.annotation.JsonParser;
import lanrabex.network.RequestFactoryApi;
import lanrabex.notifyapi.AppConfig;
import lanrabex.notifyapi.EventsStorage;
import lanrabex.provider.DiskCache;
import lanrabex.push.RegistrationIdProvider;
import lanrabex.simcard.SimCardDataHolder;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.requests.CallbackRequest;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.lanrabex.requests.NotifyUserPropertiesRequestData;
import ru.pelraro.lanrabex.requests.PushStatusRequest;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * All fields are final and set once by the injected constructor, so every request built here
 * shares the same dependency instances.
 */
public final class NotifyRequestFactoryImpl implements MessageExtras, RequestFactoryApi {

	public final AppConfig appConfig;
	public final Lazy<AppInstance> appInstanceProvider;
	public final Lazy<LocationProvider> locationProvider;
	public final Lazy<RegistrationIdProvider> registrationIdProvider;
	public final Lazy<NotifyApiSettings> settingsProvider;
	public final Lazy<EventsStorage> eventsStorageProvider;
	public final Lazy<DiskCache> diskCacheProvider;
	public final Lazy<SimCardDataHolder> simCardProvider;
	public final Lazy<NetworkManager> networkProvider;
	public final NotifyModule.ContextHolder contextHolder;
	public final PlatformManager platformManager;

	@Inject
	public NotifyRequestFactoryImpl(@NonNull final AppConfig appConfig,
									@NonNull final Lazy<AppInstance> appInstanceProvider,
									@NonNull final Lazy<LocationProvider> locationProvider,
									@NonNull final Lazy<RegistrationIdProvider> registrationIdProvider,
									@NonNull final Lazy<NotifyApiSettings> settingsProvider,
									@NonNull final Lazy<EventsStorage> eventsStorageProvider,
									@NonNull final Lazy<DiskCache> diskCacheProvider,
									@NonNull final Lazy<SimCardDataHolder> simCardProvider,
									@NonNull final Lazy<NetworkManager> networkProvider,
									@NonNull final NotifyModule.ContextHolder contextHolder,
									@NonNull final PlatformManager platformManager) {
		this.appConfig = appConfig;
		this.appInstanceProvider = appInstanceProvider;
		this.locationProvider = locationProvider;
		this.registrationIdProvider = registrationIdProvider;
		this.settingsProvider = settingsProvider;
		this.eventsStorageProvider = eventsStorageProvider;
		this.diskCacheProvider = diskCacheProvider;
		this.simCardProvider = simCardProvider;
		this.networkProvider = networkProvider;
		this.contextHolder = contextHolder;
		this.platformManager = platformManager;
	}

	@Override
	public final InstanceRequest instanceApiRequest() {
		// The location and SIM-card providers are passed on as Lazy, so the request resolves them
		// only if it uses them. The other dependencies are resolved here.
		return new InstanceRequest(networkProvider.get(),
				appConfig,
				appInstanceProvider.get(),
				locationProvider,
				simCardProvider,
				registrationIdProvider.get(),
				settingsProvider.get(),
				platformManager,
				contextHolder);
	}

	/**
	 * Takes no caller arguments; the request reads its pending events from the events storage
	 * resolved here.
	 */
	@Override
	public final EventsApiRequest eventsApiRequest() {
		return new EventsApiRequest(
				appInstanceProvider.get(), networkProvider.get(), appConfig,
				contextHolder, settingsProvider.get(),
				eventsStorageProvider.get()
		);
	}

	/**
	 * The timestamps list may be null and is handed to the request unchanged.
	 */
	@Override
	public final NotifyInAppRequest inAppApiRequest(@Nullable final List<RequestTimestamp> timestamps) {
		return new NotifyInAppRequest(appInstanceProvider.get(), networkProvider.get(), appConfig,
				contextHolder, settingsProvider.get(), timestamps);
	}

	@Override
	public final NotifyBannerRequest bannerApiRequest(@Nullable final List<RequestTimestamp> timestamps) {
		return new NotifyBannerRequest(appInstanceProvider.get(), networkProvider.get(), appConfig,
				contextHolder, settingsProvider.get(), timestamps);
	}

	/**
	 * diskCacheProvider is passed as the Lazy itself, so the cache is only resolved if the content
	 * request uses it.
	 */
	@Override
	public final ContentApiRequest contentApiRequest(@NonNull final String url,
													 @NonNull final String messageId) {
		return new ContentApiRequest(appInstanceProvider.get().getContext(), networkProvider.get(),
				contextHolder, diskCacheProvider, url, messageId);
	}

	/**
	 * Needs only the Android context from the app instance, not the app instance itself.
	 */
	@Override
	public final CallbackRequest createCallbackRequest(@NonNull final String callbackUrl) {
		return new CallbackRequest(appInstanceProvider.get().getContext(), networkProvider.get(),
				contextHolder, callbackUrl);
	}

	@Override
	public final PushStatusRequest createPushStatusRequest(@NonNull final String metadata,
														   @NonNull final String status,
														   final long timestamp) {
		return new PushStatusRequest(appInstanceProvider.get(), networkProvider.get(), contextHolder,
				metadata, status, timestamp);
	}

	/**
	 * The property list is wrapped in NotifyUserPropertiesRequestData, which is the same type
	 * createRequest later parses back out of a descriptor.
	 */
	@Override
	public final NotifyUserPropertiesRequest userPropertiesRequest(@NonNull List<UserProperty> properties) {
		return new NotifyUserPropertiesRequest(appInstanceProvider.get(), networkProvider.get(),
				contextHolder, settingsProvider.get(), appConfig, new NotifyUserPropertiesRequestData(properties));
	}

	/**
	 * Every path either returns a newly built request or throws IllegalArgumentException,
	 * including when the descriptor has no type.
	 */
	@Override
	@Nullable
	public final RequestBase<?> createRequest(@NonNull final ActionDescriptor descriptor) throws MalformedURLException, JsonParseException {
		// The type is read once into a local so the null check and the switch see the same value.
		final ActionDescriptor.Type type = descriptor.type;
		if (type != null) {
			switch (type) {
				case INSTANCE:
					// Restoring uses the constructor that takes saved data. Unlike
					// instanceApiRequest, it passes no registration id provider.
					return new InstanceRequest(networkProvider.get(),
							appConfig,
							appInstanceProvider.get(),
							locationProvider,
							simCardProvider,
							settingsProvider.get(),
							contextHolder,
							platformManager,
							descriptor.getData());
				// The restoring constructors for in-app and banner requests take only the app
				// instance, network manager, context holder and saved data, without the config and
				// settings used by the fresh builders.
				case NOTIFY_INAPP_UPDATE:
					return new NotifyInAppRequest(appInstanceProvider.get(), networkProvider.get(),
							contextHolder, descriptor.getData());
				case NOTIFY_BANNER_UPDATE:
					return new NotifyBannerRequest(appInstanceProvider.get(), networkProvider.get(),
							contextHolder, descriptor.getData());
				// Saved data is ignored for events: a new events request is built, which reads the
				// current contents of the events storage.
				case EVENTS:
					return eventsApiRequest();
				case CONTENT:
					return new ContentApiRequest(appInstanceProvider.get().getContext(),
							networkProvider.get(), contextHolder, diskCacheProvider, descriptor.getData());
				case CALLBACK:
					return new CallbackRequest(appInstanceProvider.get().getContext(),
							networkProvider.get(), contextHolder, descriptor.getData());
				case NOTIFY_PUSH_STATUS:
					return new PushStatusRequest(appInstanceProvider.get(), networkProvider.get(),
							contextHolder, descriptor.getData());
				// User properties are restored by parsing the descriptor's raw data string as JSON
				// into NotifyUserPropertiesRequestData. A parse failure surfaces as
				// JsonParseException.
				case NOTIFY_USER_PROPERTY:
					return new NotifyUserPropertiesRequest(appInstanceProvider.get(),
							networkProvider.get(), contextHolder, settingsProvider.get(), appConfig,
							JsonParser.parse(
									descriptor.getData().data,
									NotifyUserPropertiesRequestData.class));
				// Reached for any enum constant that has no case above.
				default:
					throw new IllegalArgumentException(descriptor.type + " type is not supported");
			}
		}
		// Only reached when the descriptor's type is null, because every non-null type either
		// returns or throws inside the switch.
		throw new IllegalArgumentException("Null type is not supported");
	}

	/**
	 * Inverse of createRequest. For example, a PushStatusRequest becomes a NOTIFY_PUSH_STATUS
	 * descriptor, which createRequest turns back into a PushStatusRequest from the same serialized
	 * data.
	 */
	@Override
	@Nullable
	public final ActionDescriptor createDescriptor(@NonNull final RequestBase<?> request) throws JsonParseException {
		// The checks run in order and the first instanceof match picks the type tag.
		if (request instanceof InstanceRequest) {
			return new ActionDescriptor(ActionDescriptor.Type.INSTANCE, request.getSerializedData());
		} else if (request instanceof EventsApiRequest) {
			return new ActionDescriptor(ActionDescriptor.Type.EVENTS, request.getSerializedData());
		} else if (request instanceof ContentApiRequest) {
			return new ActionDescriptor(ActionDescriptor.Type.CONTENT, request.getSerializedData());
		} else if (request instanceof CallbackRequest) {
			return new ActionDescriptor(ActionDescriptor.Type.CALLBACK, request.getSerializedData());
		} else if (request instanceof PushStatusRequest) {
			return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_PUSH_STATUS, request.getSerializedData());
		} else if (request instanceof NotifyInAppRequest) {
			return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_INAPP_UPDATE, request.getSerializedData());
		} else if (request instanceof NotifyBannerRequest) {
			return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_BANNER_UPDATE, request.getSerializedData());
		} else if (request instanceof NotifyUserPropertiesRequest) {
			return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_USER_PROPERTY, request.getSerializedData());
		}
		// The concrete class name is logged before throwing, because the exception message does
		// not include it.
		DebugLog.warn("NotifyRequestFactoryImpl", request.getClass().getName() + (" type is not supported"));
		throw new IllegalArgumentException("Request type is not supported");
	}

}

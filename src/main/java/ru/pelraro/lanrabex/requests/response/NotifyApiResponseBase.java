/*
 * Shared base for API responses that carry a status, a detail status, a server time and a
 * description. By default success means status is OK, and subclasses may override that test.
 * getStatus and getDetailStatus replace a missing value with UNKNOWN and store it, while
 * isSuccessful, isUndefinedApplicationError and toString read the raw fields.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.NonNull;

import lanrabex.annotation.SerializedName;
import lanrabex.request.NotifyApiRequestBase;

import ru.pelraro.notify.core.requests.response.ResponseBase;

public abstract class NotifyApiResponseBase<T extends NotifyApiRequestBase> extends ResponseBase<T> {

    private Status status;
    private DetailStatus detail_status;
    private Long server_time;
    private String description;

    /**
     * Writes UNKNOWN into the field on first call when it is null, so later calls and toString
     * show UNKNOWN instead of null.
     */
    public final Status getStatus() {
        if (status == null) {
            status = Status.UNKNOWN;
        }
        return status;
    }

    public final DetailStatus getDetailStatus() {
        if (detail_status == null) {
            detail_status = DetailStatus.UNKNOWN;
        }
        return detail_status;
    }

    public final Long getServerTime() {
        return server_time;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Reads the field directly, so a null status gives false, the same as UNKNOWN.
     */
    @Override
    public boolean isSuccessful() {
        return status == Status.OK;
    }

    /**
     * True only for status ERROR together with detail UNDEFINED_APPLICATION; both fields are read
     * raw, so null in either gives false.
     */
    public final boolean isUndefinedApplicationError() {
        return (status == Status.ERROR && detail_status == DetailStatus.UNDEFINED_APPLICATION);
    }

    /**
     * Sets the field to OK so that the base isSuccessful returns true. It has no effect on a
     * subclass that tests another value, as NotifyUserPropertiesResponse does with ACCEPTED.
     */
    public final void markStatusOk() {
        this.status = Status.OK;
    }

    @Override
    @NonNull
    public final String toString() {
        return "NotifyApiResponseBase{" +
                "status=" + status +
                ", description='" + description + '\'' +
                ", detail_status='" + detail_status + '\'' +
                ", server_time='" + server_time +
                "'}";
    }

    /**
     * Each constant except UNKNOWN is annotated with its own name as serialized text. UNKNOWN has
     * no annotation and is what getDetailStatus substitutes for null.
     */
    public enum DetailStatus {

        @SerializedName("INCORRECT_SIGNATURE")
        INCORRECT_SIGNATURE,

        @SerializedName("UNDEFINED_PLATFORM")
        UNDEFINED_PLATFORM,

        @SerializedName("UNDEFINED_APPLICATION")
        UNDEFINED_APPLICATION,

        @SerializedName("REQUEST_ERROR")
        REQUEST_ERROR,

        @SerializedName("NOT_ALLOWED_IP")
        NOT_ALLOWED_IP,

        @SerializedName("NOT_ENOUGH_DATA")
        NOT_ENOUGH_DATA,

        @SerializedName("UNDEFINED_MESSAGE_ID")
        UNDEFINED_MESSAGE_ID,

        @SerializedName("UNSUPPORTED_CAMPAIGN_MESSAGE")
        UNSUPPORTED_CAMPAIGN_MESSAGE,

        @SerializedName("CAMPAIGN_MESSAGE_IS_NOT_LAUNCHED")
        CAMPAIGN_MESSAGE_IS_NOT_LAUNCHED,

        @SerializedName("NO_VALUE_FOR_PATTERN")
        NO_VALUE_FOR_PATTERN,

        @SerializedName("UNDEFINED_INSTANCE_ID")
        UNDEFINED_INSTANCE_ID,

        @SerializedName("NO_PUSH_TOKEN")
        NO_PUSH_TOKEN,

        @SerializedName("UNDEFINED_EMAIL")
        UNDEFINED_EMAIL,

        @SerializedName("UNDEFINED_PHONE")
        UNDEFINED_PHONE,

        @SerializedName("INVALID_TMPL_DATA")
        INVALID_TMPL_DATA,

        UNKNOWN
    }

    public enum Status {

        @SerializedName("OK")
        OK,

        @SerializedName("ERROR")
        ERROR,

        @SerializedName("RATELIMIT")
        RATELIMIT,

        @SerializedName("NOT_ENOUGH_DATA")
        NOT_ENOUGH_DATA,

        /**
         * Its annotation text is the mixed-case "Accepted", not the upper-case constant name.
         */
        @SerializedName("Accepted")
        ACCEPTED,

        UNKNOWN
    }
}

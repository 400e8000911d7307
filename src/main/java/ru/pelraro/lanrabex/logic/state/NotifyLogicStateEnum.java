package ru.pelraro.lanrabex.logic.state;

/**
 * States of a message logic. The constant name is what is stored with the logic data, passed in
 * NOTIFY_STATE_SWITCH and reported in NotifyMessageStateChanged.
 */
public enum NotifyLogicStateEnum {

    /**
     * The message has just been received or restored.
     */
    INITIAL,

    /**
     * A push is shown before its content has finished downloading.
     */
    PRE_SHOW,

    /**
     * A push waits for its content or for the content download timeout.
     */
    WAITING_FOR_CONTENT,

    /**
     * An in-app or banner message waits for its content and for the events that let it land.
     */
    WAITING_FOR_CONTENT_AND_EVENT,

    /**
     * A push is shown in the notification bar.
     */
    NOTIFIED,

    /**
     * The message is shown on its landing: the landing activity or the banner.
     */
    LANDED,

    /**
     * The message is done; its logic and stored data are dropped.
     */
    COMPLETED
}

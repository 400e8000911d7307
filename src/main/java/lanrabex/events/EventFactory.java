package lanrabex.events;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import lanrabex.support.DebugLog;

/**
 * Builds and reads bus messages. {@code what} is the ordinal of the {@link EventType}; one
 * argument travels as {@code obj} itself (null allowed), two or more as an {@code Object[]}.
 */
public final class EventFactory {

    /**
     * Names of the event types, indexed by {@code Message.what}.
     */
    @NonNull
    public static final String[] messageNames = buildNames();

    /**
     * How much {@link #getEventType(Message, String, MessageFactoryMode)} logs about a message.
     */
    public enum MessageFactoryMode {
        /**
         * Only the type.
         */
        NONE,
        /**
         * The type and the arguments.
         */
        EXTENDED
    }

    /**
     * The class has static methods only and is never instantiated.
     */
    private EventFactory() {
    }

    @NonNull
    private static String[] buildNames() {
        // The names are built once from values(), so messageNames[i] is the name of the type whose
        // ordinal is i.
        EventType[] types = EventType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].name();
        }
        return names;
    }

    /**
     * Builds a message with one argument, which becomes {@code obj}.
     *
     * @param type     message type.
     * @param argument the argument, may be null.
     * @return the message.
     */
    @NonNull
    public static Message createMessage(@NonNull EventType type, @Nullable Object argument) {
        Message message = Message.obtain();
        // The type travels as its ordinal, so reordering EventType changes the what of every type
        // after the moved entry.
        message.what = type.ordinal();
        // An Object[] passed through this overload becomes obj. getArgument(message, index) then
        // reads it as several arguments.
        message.obj = argument;
        return message;
    }

    /**
     * Builds a message: no argument leaves {@code obj} null, one argument (or a null array) is
     * {@code obj} itself, several are kept as the {@code Object[]}.
     *
     * @param type      message type.
     * @param arguments the arguments.
     * @return the message.
     */
    @NonNull
    public static Message createMessage(@NonNull EventType type, @Nullable Object... arguments) {
        if (arguments == null || arguments.length == 0) {
            // The cast selects the one-argument overload. A bare null would bind to the varargs
            // overload again, since Object[] is more specific than Object, and recurse without
            // end.
            return createMessage(type, (Object) null);
        }
        if (arguments.length == 1) {
            // A single argument is stored unwrapped, so getArgument(message) and
            // getArgument(message, 0) both return it.
            return createMessage(type, arguments[0]);
        }
        // The cast keeps the whole array as one obj. Without it, the Object[] would bind to this
        // varargs method again and recurse. For example, arguments {"a", 1} gives obj = that
        // array, and getArgument(message, 1) returns 1.
        return createMessage(type, (Object) arguments);
    }

    /**
     * Same as {@link #createMessage(EventType, Object...)}.
     */
    @NonNull
    public static Message create(@NonNull EventType type, @Nullable Object... arguments) {
        return createMessage(type, arguments);
    }

    /**
     * Same as {@link #createMessage(EventType, Object...)}.
     */
    @NonNull
    public static Message createEvent(@NonNull EventType type, @Nullable Object... arguments) {
        return createMessage(type, arguments);
    }

    /**
     * Returns the single argument of the message ({@code obj}).
     *
     * @param message the message.
     * @param <T>     expected type of the argument.
     * @return the argument.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getArgument(@NonNull Message message) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses
        // the value, not here. For a message with several arguments this returns the whole
        // Object[].
        return (T) message.obj;
    }

    /**
     * Same as {@link #getArgument(Message)}.
     */
    public static <T> T getPayload(@NonNull Message message) {
        return getArgument(message);
    }

    /**
     * Same as {@link #getArgument(Message)}.
     */
    public static <T> T getData(@NonNull Message message) {
        return getArgument(message);
    }

    /**
     * Same as {@link #getArgument(Message)}.
     */
    public static <T> T getArg(@NonNull Message message) {
        return getArgument(message);
    }

    /**
     * Same as {@link #getArgument(Message)}.
     */
    public static <T> T extractPayload(@NonNull Message message) {
        return getArgument(message);
    }

    /**
     * Returns the argument at the index. A message with a single argument returns it for index 0.
     *
     * @param message the message.
     * @param index   argument index.
     * @param <T>     expected type of the argument.
     * @return the argument.
     * @throws ArrayIndexOutOfBoundsException when the message has no such argument.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getArgument(@NonNull Message message, int index) {
        Object obj = message.obj;
        // An Object[] obj is always read as an argument list. An index outside it, negative
        // included, throws ArrayIndexOutOfBoundsException from the array access.
        if (obj instanceof Object[]) {
            return (T) ((Object[]) obj)[index];
        }
        // A single argument, null included, answers only index 0. For example, with obj = "x",
        // index 0 returns "x" and index 1 throws.
        if (index != 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return (T) obj;
    }

    /**
     * Same as {@link #getArgument(Message, int)}.
     */
    public static <T> T getArgumentAt(@NonNull Message message, int index) {
        return getArgument(message, index);
    }

    /**
     * Same as {@link #getArgument(Message, int)}.
     */
    public static <T> T getParam(@NonNull Message message, int index) {
        return getArgument(message, index);
    }

    /**
     * Same as {@link #getArgument(Message, int)}.
     */
    public static <T> T getArg(@NonNull Message message, int index) {
        return getArgument(message, index);
    }

    /**
     * Same as {@link #getArgument(Message, int)}.
     */
    public static <T> T getPayload(@NonNull Message message, int index) {
        return getArgument(message, index);
    }

    /**
     * Returns the type of the message and logs it under the tag.
     *
     * @param message the message.
     * @param tag     log tag of the receiver.
     * @return the type.
     */
    @NonNull
    public static EventType getEventType(@NonNull Message message, @NonNull String tag) {
        return getEventType(message, tag, MessageFactoryMode.NONE);
    }

    /**
     * Returns the type of the message and logs it under the tag, with its arguments in
     * {@link MessageFactoryMode#EXTENDED} mode.
     *
     * @param message the message.
     * @param tag     log tag of the receiver.
     * @param mode    log detail.
     * @return the type.
     */
    @NonNull
    public static EventType getEventType(@NonNull Message message, @NonNull String tag,
                                         @NonNull MessageFactoryMode mode) {
        // A what outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
        EventType type = EventType.values()[message.what];
        if (mode == MessageFactoryMode.EXTENDED) {
            Object obj = message.obj;
            // deepToString also prints nested arrays, and String.valueOf turns a null obj into
            // "null".
            DebugLog.debug(tag, "handle message %s (%s)", type,
                    obj instanceof Object[] ? Arrays.deepToString((Object[]) obj) : String.valueOf(obj));
        } else {
            // NONE mode logs at verbose level, while EXTENDED logs at debug level.
            DebugLog.verbose(tag, "handle message %s", type);
        }
        return type;
    }

    /**
     * Same as {@link #getEventType(Message, String)}.
     */
    @NonNull
    public static EventType getType(@NonNull Message message, @NonNull String tag) {
        return getEventType(message, tag);
    }

    /**
     * Same as {@link #getEventType(Message, String, MessageFactoryMode)}.
     */
    @NonNull
    public static EventType getType(@NonNull Message message, @NonNull String tag,
                                    @NonNull MessageFactoryMode mode) {
        return getEventType(message, tag, mode);
    }

    /**
     * Same as {@link #getEventType(Message, String, MessageFactoryMode)}.
     */
    @NonNull
    public static EventType parseType(@NonNull Message message, @NonNull String tag,
                                      @NonNull MessageFactoryMode mode) {
        return getEventType(message, tag, mode);
    }

    /**
     * Same as {@link #getEventType(Message, String, MessageFactoryMode)}.
     */
    @NonNull
    public static EventType parseEvent(@NonNull Message message, @NonNull String tag,
                                       @NonNull MessageFactoryMode mode) {
        return getEventType(message, tag, mode);
    }
}

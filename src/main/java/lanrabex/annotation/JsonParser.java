package lanrabex.annotation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Static JSON mapper of the SDK, built on Gson. A JSON key is the Java field name, or the value of
 * {@link SerializedName} on the field; enum constants are written and read by their
 * {@link SerializedName} (else their name), and an unknown constant reads as null; an org.json
 * JSONObject field stays a JSON object. Transient and static fields are skipped, null values are
 * left out, and every failure comes out as {@link JsonParseException}.
 */
public final class JsonParser {

    /**
     * One shared instance; Gson is thread-safe once it is built, so every caller can use it.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(field -> {
                final SerializedName name = field.getAnnotation(SerializedName.class);
                return name != null ? name.value() : field.getName();
            })
            .registerTypeAdapterFactory(new EnumAdapterFactory())
            .registerTypeAdapter(JSONObject.class, new JsonObjectAdapter())
            .create();

    private JsonParser() {
    }

    /**
     * Builds an object of the given type from JSON text. Empty text or a JSON null has no object
     * to give and fails like malformed text.
     */
    @NonNull
    public static <T> T fromJson(@Nullable String json, @NonNull Class<T> type) throws JsonParseException {
        final T result;
        try {
            result = GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            // Gson reports bad input with unchecked exceptions; they are wrapped so that callers
            // handle a single exception type.
            throw new JsonParseException(e);
        }
        // Gson gives null rather than throwing for an empty string, for blank text or for the
        // literal null, so those inputs end up here.
        if (result == null) {
            throw new JsonParseException("No JSON value for " + type.getName());
        }
        return result;
    }

    /**
     * Same as {@link #fromJson(String, Class)}.
     */
    @NonNull
    public static <T> T parse(@Nullable String json, @NonNull Class<T> type) throws JsonParseException {
        return fromJson(json, type);
    }

    /**
     * Writes an object, a map or a list as JSON text.
     */
    @NonNull
    public static String toJson(@Nullable Object value) throws JsonParseException {
        try {
            return GSON.toJson(value);
        } catch (RuntimeException e) {
            throw new JsonParseException(e);
        }
    }

    /**
     * Maps enum constants through {@link SerializedName}; Gson's own enum adapter knows only
     * Gson's annotation.
     */
    private static final class EnumAdapterFactory implements TypeAdapterFactory {

        @Nullable
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> TypeAdapter<T> create(@NonNull Gson gson, @NonNull TypeToken<T> typeToken) {
            Class<?> enumType = typeToken.getRawType();
            // Returning null leaves the type to Gson's other adapters; the raw Enum class has no
            // constants to map.
            if (!Enum.class.isAssignableFrom(enumType) || enumType == Enum.class) {
                return null;
            }
            // A constant with a body is a subclass of its enum.
            if (!enumType.isEnum()) {
                // For example, a constant declared with its own body has an anonymous subclass as
                // its runtime class; only the enum class itself declares the constant fields.
                enumType = enumType.getSuperclass();
            }
            final Map<String, Object> constants = new HashMap<>();
            final Map<Object, String> names = new HashMap<>();
            for (Field field : enumType.getDeclaredFields()) {
                if (field.isEnumConstant()) {
                    // valueOf needs the Java name, so the lookup uses the field name even when the
                    // JSON name differs.
                    final Object constant = Enum.valueOf((Class) enumType, field.getName());
                    final SerializedName name = field.getAnnotation(SerializedName.class);
                    final String jsonName = name != null ? name.value() : field.getName();
                    // Two constants with the same JSON name leave only one of them readable;
                    // writing still uses each constant's own name.
                    constants.put(jsonName, constant);
                    names.put(constant, jsonName);
                }
            }
            return (TypeAdapter<T>) new TypeAdapter<Object>() {
                @Override
                public void write(JsonWriter out, Object value) throws IOException {
                    out.value(value == null ? null : names.get(value));
                }

                @Override
                public Object read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // A name that matches no constant reads as null instead of failing the whole
                    // parse.
                    return constants.get(in.nextString());
                }
            };
        }
    }

    /**
     * Reads a JSON object into an org.json JSONObject and writes it back as the same object.
     */
    private static final class JsonObjectAdapter extends TypeAdapter<JSONObject> {

        @Override
        public void write(JsonWriter out, JSONObject value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // The object's text is written as raw JSON, so it stays a nested object rather
                // than becoming a quoted string.
                out.jsonValue(value.toString());
            }
        }

        @Override
        public JSONObject read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            try {
                // The whole value is consumed and then parsed again by org.json; a non-object
                // value such as an array fails here and is reported as a Gson syntax error.
                return new JSONObject(com.google.gson.JsonParser.parseReader(in).toString());
            } catch (JSONException e) {
                throw new JsonSyntaxException(e);
            }
        }
    }
}

/*
 * Represents a named user property whose value is either plain text or a SecretString, and
 * converts it to and from JSON through Gson. The abstract base holds the name and a secret flag
 * that each of the two nested final subclasses fixes in its constructor, so the flag always
 * matches the concrete type. The @JsonAdapter annotation routes UserProperty through
 * AdapterFactory, which builds an Adapter around Gson's own SecretString adapter. The Adapter
 * writes name, value and secret, and on reading picks the subclass from the secret field.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.utils.SecretString;
import com.daltetra.j2ts.annotations.UIField;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Polymorphic class for user properties, storable in plain text or encrypted.
 * Use {@link #getName()} to get the name of the UserProperty. To get the user property value, use pattern matching:
 * <code>
 *     switch (userProperty) {
 *         case SecretUserProperty secretUserProperty -> secretUserProperty.getSecretString();
 *         case PlainUserProperty plainUserProperty -> plainUserProperty.getValue();
 *     }
 * </code>
 */
@JsonAdapter(UserProperty.AdapterFactory.class)
@UIModel
public abstract sealed class UserProperty {
    /**
     * Private, so together with the sealed modifier only the nested subclasses can extend it;
     * secret is passed as false by PlainUserProperty and true by SecretUserProperty.
     */
    private UserProperty(@Nonnull String name, boolean secret) {
        this.name = name;
        this.secret = secret;
    }

    @Nonnull
    public final String getName() {
        return name;
    }

    @UIModel(index=false,
            extraFields = @UIField(name = "secret", value = "false")
    )
    public static final class PlainUserProperty extends UserProperty {
        private PlainUserProperty(@Nonnull String name, @Nullable String value) {
            super(name, false);
            this.value = value;
        }

        @Nullable
        public String getValue() {
            return value;
        }

        /**
         * Because the constructor is private, this is the only way to create a plain property from
         * outside; value may be null.
         */
        public static PlainUserProperty build(@Nonnull String name, @Nullable String value) {
            return new PlainUserProperty(name, value);
        }
        @Nullable
        private final String value;
    }

    @UIModel(index=false)
    public static final class SecretUserProperty extends UserProperty {
        private SecretUserProperty(@Nonnull String name, @Nullable SecretString value) {
            super(name, true);
            this.value = value;
        }

        @Nullable
        public SecretString getSecretString() {
            return value;
        }

        public static SecretUserProperty build(@Nonnull String name, @Nullable SecretString value) {
            return new SecretUserProperty(name, value);
        }
        @Nullable
        private final SecretString value;
    }

    @Nonnull
    private final String name;
    /**
     * Read only by Adapter.write, which emits it as the JSON secret field.
     */
    private final boolean secret;



    public static final class AdapterFactory implements TypeAdapterFactory {
        public AdapterFactory() {
        }

        @Override
        public <T> @Nullable TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Handles only the exact UserProperty type; returning null for any other type, the two
            // subclasses included, lets Gson fall back to its other adapters.
            if (type.getRawType() != UserProperty.class) {
                return null;
            }
            // The SecretString adapter comes from the same Gson instance, so secret values are
            // written the way that Gson writes any SecretString.
            @SuppressWarnings("unchecked") TypeAdapter<T> typeAdapter = (TypeAdapter<T>) new Adapter(gson.getAdapter(SecretString.class));
            return typeAdapter;
        }
    }

    private static final class Adapter extends TypeAdapter<UserProperty> {
        private Adapter(TypeAdapter<SecretString> secretStringAdapter) {
            this.secretStringAdapter = secretStringAdapter;
        }

        @Override
        public UserProperty read(@Nonnull JsonReader jsonReader) throws IOException {
            // Fields are buffered until the object ends, so they may arrive in any order; a
            // missing or null name stays null and is passed to build unchanged.
            @Nullable String name = null;
            @Nullable String value = null;
            // A missing or JSON-null secret field leaves this false, so such input yields a
            // PlainUserProperty.
            boolean secret = false;
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                switch (jsonReader.nextName()) {
                    case "name" -> name = nextNullableString(jsonReader);
                    case "value" -> value = nextNullableString(jsonReader);
                    case "secret" -> {
                        if (jsonReader.peek() == JsonToken.NULL) {
                            jsonReader.nextNull();
                        } else {
                            secret = jsonReader.nextBoolean();
                        }
                    }
                    // Unknown fields are skipped, so extra fields in the JSON do not stop the
                    // read.
                    default -> jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            // Example: {"value":"x","secret":true,"name":"a"} builds a SecretUserProperty named a
            // from SecretString.buildOrNull("x"); without secret:true the same input gives a
            // PlainUserProperty with value x.
            return secret ? SecretUserProperty.build(name, SecretString.buildOrNull(value)) : PlainUserProperty.build(name, value);
        }

        /**
         * Peeks first because Gson's nextString throws on a JSON null; the null is consumed so the
         * reader moves on to the next name.
         */
        @Nullable
        private static String nextNullableString(@Nonnull JsonReader jsonReader) throws IOException {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            return jsonReader.nextString();
        }

        @Override
        public void write(@Nonnull JsonWriter jsonWriter, @Nullable UserProperty property) throws IOException {
            // A null property becomes JSON null rather than an object.
            if (property == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.beginObject();
            jsonWriter.name("name").value(property.getName());
            jsonWriter.name("value");
            // Secret values go through the SecretString adapter, and plain ones are written as a
            // string or JSON null; the fields are always written in the order name, value, secret.
            if (property instanceof SecretUserProperty encryptedProperty) {
                secretStringAdapter.write(jsonWriter, encryptedProperty.value);
            } else if (property instanceof PlainUserProperty plainProperty) {
                jsonWriter.value(plainProperty.value);
            } else {
                throw new IOException("Unsupported user property type: " + property.getClass().getName());
            }
            jsonWriter.name("secret").value(property.secret);
            jsonWriter.endObject();
        }

        private final TypeAdapter<SecretString> secretStringAdapter;
    }
}

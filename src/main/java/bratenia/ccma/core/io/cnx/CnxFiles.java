package bratenia.ccma.core.io.cnx;

import bratenia.ccma.core.model.processing.effects.Effect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and writes .cnx files: one JSON document with "metadata", "settings" and "profile".
 * Effects in the settings' effect chain are stored as {"type": class name, "data": fields}.
 */
public final class CnxFiles {
    private static final Gson GSON = new GsonBuilder()
            .enableComplexMapKeySerialization()
            .registerTypeAdapter(Effect.class, (JsonSerializer<Effect>) (effect, type, context) -> {
                JsonObject json = new JsonObject();
                json.addProperty("type", effect.getClass().getName());
                json.add("data", context.serialize(effect));
                return json;
            })
            .registerTypeAdapter(Effect.class, (JsonDeserializer<Effect>) (json, type, context) -> {
                try {
                    Class<?> effectClass = Class.forName(json.getAsJsonObject().get("type").getAsString());
                    return context.deserialize(json.getAsJsonObject().get("data"), effectClass);
                } catch (ClassNotFoundException e) {
                    throw new JsonParseException("unknown effect " + e.getMessage(), e);
                }
            })
            .create();

    private CnxFiles() {
    }

    /**
     * Reads a .cnx file and processes its spectrum; the profile is marked as measured against the
     * spectrum's reference concentration. A file that cannot be read, or that is not a spectrum,
     * throws.
     */
    public static CnxData read(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            CnxData data = GSON.fromJson(reader, CnxData.class);
            if (data == null || data.getSettings() == null) {
                throw new JsonParseException("not a spectrum: " + path);
            }
            data = new CnxData(data.getMetadata(), data.getSettings(), data.getProfile());
            data.getSettings().update(false, true);
            data.getProfile().setReferenceConcentration(data.getSettings().getReference().getConcentration());
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void write(Path path, CnxData data) {
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(data, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

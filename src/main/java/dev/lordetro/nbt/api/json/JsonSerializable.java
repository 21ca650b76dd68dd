package dev.lordetro.nbt.api.json;

import com.google.gson.JsonObject;

import dev.dewy.nbt.api.Tag;
import dev.dewy.nbt.api.registry.TagTypeRegistry;

import java.io.IOException;

/**
 * Provides a public path of reading/writing tags from a given JsonObject.
 */
public interface JsonSerializable {

    /**
     * Writes this tag as JSON; fromJson reads it back given a revision and registry.
     */
    JsonObject toJson(int revision, TagTypeRegistry registry) throws IOException;

    Tag fromJson(JsonObject json, int revision, TagTypeRegistry registry) throws IOException;

}

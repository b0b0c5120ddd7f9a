/*
 * Builds an EpgDataResponse for Gson, then replaces its list fields with lists read from JSON
 * members that may hold either one object or an array. The response is first filled by the
 * context's normal deserialization. Then text, attributes, categories, persons, actors and genre
 * categories are read again by key and passed to their setters. A missing member becomes an empty
 * list, not null. Input that is not a JSON object yields a new, empty EpgDataResponse instead of
 * being parsed.
 */
package com.seldevel.sdk.logic.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse.Attribute;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse.Category;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse.Person;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse.Text;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class EpgDataDeserializer implements com.google.gson.JsonDeserializer {
    /**
     * JSON member names read by deserialize. Changing one changes which member feeds the matching
     * setter.
     */
    String attributesKey = "attributes";
    String categoryGenreKey = "category_genre";
    String categoryKey = "category";
    String personActorKey = "person_actor";
    String personKey = "person";
    String textKey = "text";

    // the field may hold a single object or an array of them
    private ArrayList<Category> parseCategories(String key, JsonElement json, JsonDeserializationContext context) {
        // getAsJsonObject throws if json is not an object; deserialize calls this only after its
        // instanceof JsonObject check.
        JsonElement jsonElement = json.getAsJsonObject().get(key);
        ArrayList<Category> categories = new ArrayList();
        if (jsonElement != null) {
            // Example: {"category":{...}} gives a list of one, and {"category":[a,b]} a list of
            // two. A JSON null is not a JsonArray, so it takes the single-element branch.
            if (jsonElement instanceof com.google.gson.JsonArray) {
                categories = (ArrayList) context.deserialize(jsonElement, new com.google.gson.reflect.TypeToken<ArrayList<Category>>() {}.getType());
            } else {
                categories.add((Category) context.deserialize(jsonElement, new com.google.gson.reflect.TypeToken<Category>() {}.getType()));
            }
        }
        return categories;
    }

    /**
     * Same one-or-many handling as parseCategories; deserialize uses it for both the person and
     * the actor members.
     */
    private ArrayList<Person> parsePersons(String key, JsonElement json, JsonDeserializationContext context) {
        JsonElement jsonElement = json.getAsJsonObject().get(key);
        ArrayList<Person> persons = new ArrayList();
        if (jsonElement != null) {
            if (jsonElement instanceof com.google.gson.JsonArray) {
                persons = (ArrayList) context.deserialize(jsonElement, new com.google.gson.reflect.TypeToken<ArrayList<Person>>() {}.getType());
            } else {
                persons.add((Person) context.deserialize(jsonElement, new com.google.gson.reflect.TypeToken<Person>() {}.getType()));
            }
        }
        return persons;
    }

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json instanceof JsonObject) {
            // Reflective pass for everything else. Any values it produced for the six list members
            // are replaced by the setters below.
            EpgDataResponse report = (EpgDataResponse) context.deserialize(json, EpgDataResponse.class);
            // Text and attributes follow the same one-or-many rule as the helper methods, written
            // inline.
            JsonElement jsonIText = json.getAsJsonObject().get(this.textKey);
            ArrayList<Text> iText = new ArrayList();
            if (jsonIText != null) {
                if (jsonIText instanceof com.google.gson.JsonArray) {
                    iText = (ArrayList) context.deserialize(jsonIText, new com.google.gson.reflect.TypeToken<ArrayList<Text>>() {}.getType());
                } else {
                    iText.add((Text) context.deserialize(jsonIText, new com.google.gson.reflect.TypeToken<Text>() {}.getType()));
                }
            }
            report.setText(iText);
            JsonElement jsonAttribute = json.getAsJsonObject().get(this.attributesKey);
            ArrayList<Attribute> attributes = new ArrayList();
            if (jsonAttribute != null) {
                if (jsonAttribute instanceof com.google.gson.JsonArray) {
                    attributes = (ArrayList) context.deserialize(jsonAttribute, new com.google.gson.reflect.TypeToken<ArrayList<Attribute>>() {}.getType());
                } else {
                    attributes.add((Attribute) context.deserialize(jsonAttribute, new com.google.gson.reflect.TypeToken<Attribute>() {}.getType()));
                }
            }
            report.setAttribute(attributes);
            report.setCategory(parseCategories(this.categoryKey, json, context));
            report.setPerson(parsePersons(this.personKey, json, context));
            report.setActors(parsePersons(this.personActorKey, json, context));
            report.setCategoryGenre(parseCategories(this.categoryGenreKey, json, context));
            return report;
        }
        EpgDataDeserializer.class.getSimpleName();
        new StringBuilder("Unknown model type ").append(json);
        EpgDataDeserializer.class.getSimpleName();
        // Arrays and primitives are not parsed; an empty response is returned instead.
        return new EpgDataResponse();
    }
}

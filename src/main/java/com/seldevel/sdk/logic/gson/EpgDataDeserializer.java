package com.seldevel.sdk.logic.gson;

import com.google.a.j;
import com.google.a.l;
import com.google.a.o;
import com.google.a.p;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse.Attribute;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse.Category;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse.Person;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse.Text;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Builds an EpgDataResponse and then replaces its text, attributes, categories, persons and actors
 * with lists. A field may hold a single object or an array.
 */
public class EpgDataDeserializer implements com.google.a.k {
    String attributesKey = "attributes";
    String categoryGenreKey = "category_genre";
    String categoryKey = "category";
    String personActorKey = "person_actor";
    String personKey = "person";
    String textKey = "text";

    // the field may hold a single object or an array of them
    private ArrayList<Category> parseCategories(String key, l json, j context) {
        // An absent key gives an empty list, never null.
        l jsonElement = json.h().a(key);
        ArrayList<Category> categories = new ArrayList();
        if (jsonElement != null) {
            // An array is converted whole; any other element becomes a one-item list.
            if (jsonElement instanceof com.google.a.i) {
                categories = (ArrayList) context.a(jsonElement, new com.google.a.c.a_2<ArrayList<Category>>() {}.b_3);
            } else {
                categories.add((Category) context.a(jsonElement, new com.google.a.c.a_2<Category>() {}.b_3));
            }
        }
        return categories;
    }

    /**
     * Same rules as parseCategories, applied to persons.
     */
    private ArrayList<Person> parsePersons(String key, l json, j context) {
        l jsonElement = json.h().a(key);
        ArrayList<Person> persons = new ArrayList();
        if (jsonElement != null) {
            if (jsonElement instanceof com.google.a.i) {
                persons = (ArrayList) context.a(jsonElement, new com.google.a.c.a_2<ArrayList<Person>>() {}.b_3);
            } else {
                persons.add((Person) context.a(jsonElement, new com.google.a.c.a_2<Person>() {}.b_3));
            }
        }
        return persons;
    }

    @Override
    public final Object a(l json, Type typeOfT, j context) throws p {
        // Only JSON objects are handled; anything else yields an empty EpgDataResponse.
        if (json instanceof o) {
            EpgDataResponse report = (EpgDataResponse) context.a(json, EpgDataResponse.class);
            l jsonIText = json.h().a(this.textKey);
            ArrayList<Text> iText = new ArrayList();
            if (jsonIText != null) {
                // Same array-or-single rule as parseCategories, for "text".
                if (jsonIText instanceof com.google.a.i) {
                    iText = (ArrayList) context.a(jsonIText, new com.google.a.c.a_2<ArrayList<Text>>() {}.b_3);
                } else {
                    iText.add((Text) context.a(jsonIText, new com.google.a.c.a_2<Text>() {}.b_3));
                }
            }
            report.setText(iText);
            l jsonAttribute = json.h().a(this.attributesKey);
            ArrayList<Attribute> attributes = new ArrayList();
            if (jsonAttribute != null) {
                if (jsonAttribute instanceof com.google.a.i) {
                    attributes = (ArrayList) context.a(jsonAttribute, new com.google.a.c.a_2<ArrayList<Attribute>>() {}.b_3);
                } else {
                    attributes.add((Attribute) context.a(jsonAttribute, new com.google.a.c.a_2<Attribute>() {}.b_3));
                }
            }
            report.setAttribute(attributes);
            report.setCategory(parseCategories(this.categoryKey, json, context));
            report.setPerson(parsePersons(this.personKey, json, context));
            // "person" fills the persons and "person_actor" fills the actors.
            report.setActors(parsePersons(this.personActorKey, json, context));
            // This is the second setCategory call, so the category_genre list is what remains in
            // the field.
            report.setCategory(parseCategories(this.categoryGenreKey, json, context));
            return report;
        }
        EpgDataDeserializer.class.getSimpleName();
        new StringBuilder("Unknown model type ").append(json);
        EpgDataDeserializer.class.getSimpleName();
        return new EpgDataResponse();
    }
}

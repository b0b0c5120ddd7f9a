/*
 * Gson serializer that writes an enum as a JSON string. It uses the id when the enum implements
 * Identifiable, and otherwise its toString text. An enum whose id is 7 is written as "7", not as
 * the number 7.
 */
package com.rensarix.serialization;

import com.rensarix.communication.base.Message2;
import com.rensarix.identity.Identifiable;

import com.google.gson.JsonElement;
import com.google.gson.Gson;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class EnumSerializer implements JsonSerializer {
   private static final Gson gson = new Gson();

   @Override
   public final JsonElement serialize(Object i, Type type, JsonSerializationContext message) {
      final Enum en = (Enum)i;
      if(en instanceof Identifiable) {
         return gson.toJsonTree(String.valueOf(((Identifiable)en).getId()));
      } else {
         return gson.toJsonTree(en.toString());
      }
   }
}

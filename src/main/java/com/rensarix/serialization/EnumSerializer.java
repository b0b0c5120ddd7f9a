package com.rensarix.serialization;

import com.rensarix.communication.base.Message2;
import com.rensarix.identity.Identifiable;

import rensarix.com.google.gson.j;
import rensarix.com.google.gson.o;
import rensarix.com.google.gson.q;

import java.lang.reflect.Type;

public final class EnumSerializer implements q {
   private static final o gson = new o();

   @Override
   public final j a(Object i, Type type, Message2 message) {
      final Enum en = (Enum)i;
      // Enums carrying an id are written as that id in string form, so id 3 becomes "3"; others
      // use toString().
      if(en instanceof Identifiable) {
         return gson.a(String.valueOf(((Identifiable)en).getId()));
      } else {
         return gson.a(en.toString());
      }
   }
}

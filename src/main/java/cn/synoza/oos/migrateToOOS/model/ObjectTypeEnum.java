/*
 * Enumerates object kinds, each holding a text label that toString returns and parse turns back
 * into the constant by scanning values().
 */
package cn.synoza.oos.migrateToOOS.model;

public enum ObjectTypeEnum {
   Normal("Normal"),
   Symlink("Symlink"),
   Multipart("Multipart"),
   Appendable("Appendable");

   private String objectType;

   private ObjectTypeEnum(String objectType) {
      this.objectType = objectType;
   }

   @Override
   public String toString() {
      return this.objectType;
   }

   public static ObjectTypeEnum parse(String objectType) {
      ObjectTypeEnum[] types = values();
      int count = types.length;

      for(int i = 0; i < count; ++i) {
         ObjectTypeEnum type = types[i];
         // equals is case-sensitive, so "normal" fails here and falls through to the exception;
         // null input also throws.
         if (type.toString().equals(objectType)) {
            return type;
         }
      }

      throw new IllegalArgumentException("Unable to parse " + objectType);
   }
}

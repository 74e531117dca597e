/*
 * Enumerates migration outcomes, each carrying a text label that toString returns and parse
 * matches back, so a label round-trips between text and constant.
 */
package cn.synoza.oos.migrateToOOS.model;

public enum MigrateStatusEnum {
   fail("fail"),
   wait("wait"),
   success("success"),
   skip("skip");

   private String migrateStatus;

   private MigrateStatusEnum(String migrateStatus) {
      this.migrateStatus = migrateStatus;
   }

   @Override
   public String toString() {
      return this.migrateStatus;
   }

   /**
    * Matching is exact and case-sensitive; a null or unknown label finds no match and throws
    * IllegalArgumentException.
    */
   public static MigrateStatusEnum parse(String migrateStatus) {
      MigrateStatusEnum[] statuses = values();
      int count = statuses.length;

      for(int i = 0; i < count; ++i) {
         MigrateStatusEnum status = statuses[i];
         if (status.toString().equals(migrateStatus)) {
            return status;
         }
      }

      throw new IllegalArgumentException("Unable to parse " + migrateStatus);
   }
}

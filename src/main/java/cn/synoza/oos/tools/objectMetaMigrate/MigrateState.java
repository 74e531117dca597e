/*
 * Enum of three migration states: start, half and remainder.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

public enum MigrateState {
    MIGRATE_START,
    MIGRATE_HALF,
    MIGRATE_REMAINDER
}

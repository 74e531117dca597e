/*
 * Selects the job: migrating object data or checking objects.
 */
package cn.synoza.oos.tools.objectDataMigrate;

public enum TaskType {
	OBJECT_MIGRATE,
	OBJECT_CHECK
}

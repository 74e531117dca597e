/*
 * Fixed message texts for invalid or missing configuration values, absent buckets, archive objects
 * and conflicting version settings. It also holds error codes for comparing against storage
 * service responses. Most messages quote the configuration key they refer to, so renaming a key
 * means updating the text here as well.
 */
package cn.synoza.oos.migrateToOOS.common;

public class ErrorMessage {

    public static final String ERROR_MESSAGE_MIGRATE_CONFIG_NOT_FOUND = "migrateConfig not found.";
    public static final String ERROR_MESSAGE_SYSTEM_CONFIG_NOT_FOUND = "systemConfig not found.";
    public static final String ERROR_MESSAGE_SRC_TYPE_INVALID = "srcType is invalid.";
    public static final String ERROR_MESSAGE_SRC_ENDPOINT_INVALID = "srcEndpoint is invalid.";
    public static final String ERROR_MESSAGE_SRC_ACCESS_KEY_INVALID = "srcAccessKey is invalid.";
    public static final String ERROR_MESSAGE_SRC_SECRET_KEY_INVALID = "srcSecretKey is invalid.";
    public static final String ERROR_MESSAGE_SRC_BUCKET_INVALID = "srcBucket is invalid.";
    public static final String ERROR_MESSAGE_SRC_REGION_NAME_INVALID = "srcRegionName is invalid.";
    public static final String ERROR_MESSAGE_SRC_LOCAL_FOLDER_PATH_INVALID = "localFolderPath is invalid.";
    public static final String ERROR_MESSAGE_DEST_ENDPOINT_INVALID = "destEndpoint is invalid.";
    public static final String ERROR_MESSAGE_DEST_ACCESS_KEY_INVALID = "destAccessKey is invalid.";
    public static final String ERROR_MESSAGE_DEST_SECRET_KEY_INVALID = "destSecretKey is invalid.";
    public static final String ERROR_MESSAGE_DEST_BUCKET_INVALID = "destBucket is invalid.";
    public static final String ERROR_MESSAGE_SRC_BUCKET_NOT_FOUND = "srcBucket not found.";
    public static final String ERROR_MESSAGE_DEST_BUCKET_NOT_FOUND = "destBucket not found.";
    public static final String ERROR_MESSAGE_CANNOT_MIGRATE_IN_SAME_BUCKET = "cannot migrate in the same bucket.";
    /**
     * Two archive-object texts: one for a failed restore, and one for an archive object that is
     * left out of the migration.
     */
    public static final String ERROR_MESSAGE_RESTORE_ERROR = "Archive object restore error.";
    public static final String ERROR_MESSAGE_IGNORE_ARCHIVE_OBJECT = "Archive object not migrate.";
    public static final String ERROR_MESSAGE_LOG_FILE = "logFile is invalid.";
    public static final String ERROR_MESSAGE_IMPORT_SINCE_INVALID = "importSince is invalid.";
    public static final String ERROR_MESSAGE_OBJECT_SIZE_INVALID = "objectSize is invalid.";
    public static final String ERROR_MESSAGE_LOCAL_FILE_INVALID = "local file is invalid.";
    public static final String ERROR_MESSAGE_DEST_PREFIX = "destPrefix is invalid.";
    public static final String ERROR_MESSAGE_STORAGE_CLASS = "storageClass is invalid.";

    public static final String ERROR_MESSAGE_SRC_BUCKET_MULTI_VERSION_DISABLE = "The source bucket does not have multi version settings enabled.";
    /**
     * These two texts state that srcMaxVersions cannot be combined with importSince or with
     * objectSize. The strings only describe that rule; nothing in this class enforces it.
     */
    public static final String ERROR_MESSAGE_SRC_MAX_VERSION_IMPORT_SINCE = "srcMaxVersions and importSince cannot be configured at the same time.";
    public static final String ERROR_MESSAGE_SRC_MAX_VERSION_OBJECT_SIZE = "srcMaxVersions and objectSize cannot be configured at the same time.";
    public static final String ERROR_MESSAGE_SRC_MAX_VERSIONS = "srcMaxVersions is invalid.";

    public static final String ERROR_MESSAGE_IS_ACCELERATED_MIGRATION_INVALID = "The isAcceleratedMigration is not a Boolean.";

    /**
     * The only numeric code, an HTTP status compared as an int. The three codes below are string
     * error codes, which equals compares case-sensitively.
     */
    public static final int ERROR_CODE_NOT_FOUND = 404;
    public static final String ERROR_CODE_RESTORE_ALREADY_IN_PROGRESS = "RestoreAlreadyInProgress";
    public static final String ERROR_CODE_NO_SUCH_KEY = "NoSuchKey";
    public static final String ERROR_CODE_NO_SUCH_UPLOAD = "NoSuchUpload";

}

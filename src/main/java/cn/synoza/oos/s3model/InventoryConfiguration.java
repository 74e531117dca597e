package cn.synoza.oos.s3model;

import java.util.ArrayList;
import java.util.List;

/**
 * A bucket inventory: which objects (filter prefix), which optional fields, how often, and where
 * the report goes. Optional fields and the frequency are kept as their names.
 */
public class InventoryConfiguration {
    private String id;
    private Boolean enabled;
    private String prefix;
    private List<String> optionalFields;
    private InventorySchedule schedule;
    private InventoryDestination destination;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** null when not set. */
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The filter prefix. */
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public List<String> getOptionalFields() {
        return optionalFields;
    }

    public void setOptionalFields(List<InventoryOptionalField> optionalFields) {
        this.optionalFields = new ArrayList<>();
        for (InventoryOptionalField field : optionalFields) {
            addOptionalField(field);
        }
    }

    public void addOptionalField(InventoryOptionalField field) {
        if (optionalFields == null) {
            optionalFields = new ArrayList<>();
        }
        optionalFields.add(field.toString());
    }

    public InventorySchedule getSchedule() {
        return schedule;
    }

    public void setSchedule(InventorySchedule schedule) {
        this.schedule = schedule;
    }

    public InventoryDestination getDestination() {
        return destination;
    }

    public void setDestination(InventoryDestination destination) {
        this.destination = destination;
    }

    public static class InventoryDestination {
        private InventoryFormat format;
        private String prefix;
        private String bucketARN;

        public InventoryFormat getFormat() {
            return format;
        }

        public void setFormat(InventoryFormat format) {
            this.format = format;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getBucketARN() {
            return bucketARN;
        }

        public void setBucketARN(String bucketARN) {
            this.bucketARN = bucketARN;
        }
    }

    public static class InventorySchedule {
        private String frequency;

        /** The frequency's name; null when not set. */
        public String getFrequency() {
            return frequency;
        }

        public void setFrequency(InventoryFrequency frequency) {
            this.frequency = frequency.toString();
        }
    }

    /** The report's file format; the inventory writer writes CSV. */
    public enum InventoryFormat {
        CSV
    }

    public enum InventoryFrequency {
        Daily, Weekly
    }

    /** The optional columns the inventory writer can export. */
    public enum InventoryOptionalField {
        Size, LastModifiedDate, ETag, StorageClass, IsMultipartUploaded;

        /**
         * @throws IllegalArgumentException for a name that is not a field
         */
        public static InventoryOptionalField fromValue(String value) {
            for (InventoryOptionalField field : values()) {
                if (field.toString().equals(value)) {
                    return field;
                }
            }
            throw new IllegalArgumentException("Unknown inventory optional field: " + value);
        }
    }
}

/*
 * Holds a bucket's lifecycle rules as plain values: each Rule has an id, prefix, status, an
 * optional Transition and an expiration given by a date or by days. OpBucket.checkLifecycleRule
 * reads the rules back and rejects a days value that was set but is not positive, and a date that
 * is the INVALID_DATE marker. Setters store what they are given without checks.
 */
package cn.synoza.oos.s3model;

import java.util.Date;
import java.util.List;

/**
 * A bucket's lifecycle rules. Invalid values read from a request are kept as markers for the
 * checks that follow: INVALID_DATE for a date, -2 for days.
 */
public class BucketLifecycleConfiguration {
    /** Stands for a date that could not be parsed. */
    public static final Date INVALID_DATE = new Date(Long.MIN_VALUE);

    private List<Rule> rules;

    /**
     * The list is stored as given, not copied; checkLifecycleRule loops over it, so it must be set
     * before that check runs.
     */
    public BucketLifecycleConfiguration(List<Rule> rules) {
        this.rules = rules;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public static class Rule {
        private String id;
        private String prefix;
        private String status;
        private Transition transition;
        /**
         * The check compares this with INVALID_DATE by reference, so a parser must store that very
         * constant; another Date holding the same instant would pass.
         */
        private Date expirationDate;
        /** -1 when not set. */
        private int expirationInDays = -1;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Transition getTransition() {
            return transition;
        }

        public void setTransition(Transition transition) {
            this.transition = transition;
        }

        public Date getExpirationDate() {
            return expirationDate;
        }

        public void setExpirationDate(Date expirationDate) {
            this.expirationDate = expirationDate;
        }

        /**
         * Checked only when it is not -1: 30 passes, while 0, -2 or any other value below 1 gives
         * 400 InvalidArgument.
         */
        public int getExpirationInDays() {
            return expirationInDays;
        }

        public void setExpirationInDays(int expirationInDays) {
            this.expirationInDays = expirationInDays;
        }
    }

    /**
     * checkLifecycleRule reads no Transition field, so the -2 and INVALID_DATE markers kept here
     * are not rejected there.
     */
    public static class Transition {
        private String storageClass;
        private Date date;
        /** -1 when not set. */
        private int days = -1;
        /** null when not set. */
        private Boolean accessTime;

        public String getStorageClass() {
            return storageClass;
        }

        public void setStorageClass(String storageClass) {
            this.storageClass = storageClass;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public int getDays() {
            return days;
        }

        public void setDays(int days) {
            this.days = days;
        }

        /**
         * Returns the boxed value, so a caller must test for null before unboxing it.
         */
        public Boolean isAccessTime() {
            return accessTime;
        }

        public void setAccessTime(Boolean accessTime) {
            this.accessTime = accessTime;
        }
    }

    public BucketLifecycleConfiguration() {
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }
}

package cn.synoza.oos.common.http.auth;

public class Constants {
    /** A service of the OOS API, by the name its V4 signatures carry. */
    public enum OOSService {
        S3("s3");

        private final String name;

        OOSService(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}

/*
 * Stand-in for the UIAS sign-in service's Java client (cn.synoza.uias.client), which is not
 * available: a user as the service describes it.
 */
package cn.synoza.uias.client.model;

public class AppUserInfoVO {
    private final String appAccount;
    private final String userName;
    private final UniqueUserInfo uniqueUserInfo;

    public AppUserInfoVO(String appAccount, String userName, String tel, String email) {
        this.appAccount = appAccount;
        this.userName = userName;
        this.uniqueUserInfo = new UniqueUserInfo(tel, email);
    }

    /** The user's account in the application. */
    public String getAppAccount() {
        return appAccount;
    }

    /** The user's real name. */
    public String getUserName() {
        return userName;
    }

    public UniqueUserInfo getUniqueUserInfo() {
        return uniqueUserInfo;
    }

    /** What identifies the person: phone and email. */
    public static class UniqueUserInfo {
        private final String tel;
        private final String email;

        UniqueUserInfo(String tel, String email) {
            this.tel = tel;
            this.email = email;
        }

        public String getTel() {
            return tel;
        }

        public String getEmail() {
            return email;
        }
    }
}

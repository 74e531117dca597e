/*
 * Broadcasts login events to registered listeners. newUserLogin wraps the login details in a
 * LoginInfo inside a LoginEvent whose source is this manager, then calls each listener in turn on
 * the caller's thread. ProxySession is one such listener.
 */
package cn.synoza.oos.website;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

public class LoginManage {

    private Vector<LoginListener> loginListeners = new Vector<>();

    public void addLoginListener(LoginListener listener) {
        loginListeners.add(listener);
    }

    public void removeLoginListener(LoginListener listener) {
        loginListeners.remove(listener);
    }

    /**
     * Protected, so only subclasses or same-package code can fire a login event.
     */
    protected void newUserLogin(String accountKey, boolean allowSimultaneousLogin, String loginIp, long loginTime) {
        LoginEvent event = new LoginEvent(this, new LoginInfo(accountKey, allowSimultaneousLogin, loginIp, loginTime));
        notifyListeners(event);
    }

    private void notifyListeners(LoginEvent event) {
        // Listeners run in registration order; an exception from one skips the rest and reaches
        // the caller of newUserLogin.
        for (LoginListener listener : loginListeners) {
            listener.loginEvent(event);
        }
    }

    /**
     * Has no setters, so the values are fixed once constructed.
     */
    public static class LoginInfo {

        private String accountKey = "";
        private boolean allowSimultaneousLogin = true;
        private String loginIp = "";
        private long loginTime;

        public LoginInfo(String accountKey, boolean allowSimultaneousLogin, String loginIp, long loginTime) {
            this.accountKey = accountKey;
            this.allowSimultaneousLogin = allowSimultaneousLogin;
            this.loginIp = loginIp;
            this.loginTime = loginTime;
        }

        public String getAccountKey() {
            return accountKey;
        }

        public boolean isAllowSimultaneousLogin() {
            return allowSimultaneousLogin;
        }

        public String getLoginIp() {
            return loginIp;
        }

        public long getLoginTime() {
            return loginTime;
        }
    }

    public static class LoginEvent extends EventObject {

        private LoginInfo loginInfo;

        public LoginInfo getLoginInfo() {
            return loginInfo;
        }

        public LoginEvent(Object source, LoginInfo loginInfo) {
            super(source);
            this.loginInfo = loginInfo;
        }
    }

    public interface LoginListener extends EventListener {
        void loginEvent(LoginEvent event);
    }
}

/*
 * Wraps a Session store keyed by K, putting each value in a SessionValue that carries its own
 * expiry and a NORMAL or INVALID state, and keeps an index from account key to session ids. The
 * constructor registers a login listener: when a login forbids simultaneous sessions, each id
 * indexed under that account is passed to invalid, so a later get or getAndUpdate on it throws a
 * 403 with the stored message. Entries that Session hands to its drop handler are taken out of the
 * index before going to dropHandler. The index only knows ids given to addSessionMapping, which
 * update does not call. Index changes and the listener's walk share the lock on
 * accountKeyAndSessionsMap.
 */
package cn.synoza.oos.website;

import cn.synoza.common.BaseException;
import cn.synoza.common.Session;

import common.tuple.Pair;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxySession<K,V>{

    private static final Log log = LogFactory.getLog(ProxySession.class);

    private LoginManage loginManage;

    public static enum IAMSessionState {
        NORMAL,
        /**
         * 同一账户在其他地方登录，session失效
         */
        INVALID
    }

    public class SessionValue {

        /**
         * -1 means no per-value expiry; set by the timeout constructor and refreshed by
         * getAndUpdate.
         */
        private long validityTime = -1L;
        /**
         * Used only when getAndUpdate slides validityTime forward, so a value made with the
         * one-argument constructor gets a 30-minute expiry on its first getAndUpdate.
         */
        private long timeout = 30 * 60 * 1000L;
        private V value = null;
        private IAMSessionState state = IAMSessionState.NORMAL;
        private String stateMessage = null;

        public void setState(IAMSessionState state) {
            this.state = state;
        }

        public void setStateMessage(String stateMessage) {
            this.stateMessage = stateMessage;
        }

        public SessionValue(V value) {
            this.value = value;
        }

        /**
         * With timeout 60000 at time T, the value expires at T+60000.
         */
        public SessionValue(long timeout, V value) {
            this.timeout = timeout;
            this.validityTime = System.currentTimeMillis() + timeout;
            this.value = value;
        }

        public void setValue(V value) {
            this.value = value;
        }

        public boolean isExpired() {
            if (validityTime != -1L) {
                log.info(String.format("validityTime:%s currentTimeMillis:%s", validityTime, System.currentTimeMillis()));
            }
            // Expired once validityTime is set and now >= validityTime; a value still at -1 is
            // never expired by this check.
            return !(validityTime == -1L || System.currentTimeMillis() < validityTime);
        }
    }

    /**
     * Account key to its session ids, with sessionInverseAccountKeyMap as the reverse; both are
     * changed only while holding this map's lock.
     */
    private final ConcurrentHashMap<String, HashSet<K>> accountKeyAndSessionsMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<K, String> sessionInverseAccountKeyMap = new ConcurrentHashMap<>();

    /**
     * Adding an id already in the account's set leaves the set unchanged. A null accountKey
     * throws, since ConcurrentHashMap rejects null keys.
     */
    public void addSessionMapping(String accountKey, K sessionId) {
        if (sessionId == null) {
            throw new NullPointerException("sessionId cannot be null!");
        }
        synchronized (accountKeyAndSessionsMap) {
            if (accountKeyAndSessionsMap.containsKey(accountKey)) {
                accountKeyAndSessionsMap.get(accountKey).add(sessionId);
            } else {
                HashSet<K> sessionSet = new HashSet<>();
                sessionSet.add(sessionId);
                accountKeyAndSessionsMap.put(accountKey, sessionSet);
            }
            sessionInverseAccountKeyMap.put(sessionId, accountKey);
        }
    }

    /**
     * A null id is ignored. An account whose set is emptied keeps its empty set in the map.
     */
    public void removeSessionMapping(K sessionId) {
        if (sessionId == null) {
            return;
        }
        synchronized (accountKeyAndSessionsMap) {
            if (sessionInverseAccountKeyMap.containsKey(sessionId)) {
                String accountKey = sessionInverseAccountKeyMap.get(sessionId);
                accountKeyAndSessionsMap.get(accountKey).remove(sessionId);
            }
            sessionInverseAccountKeyMap.remove(sessionId);
        }
    }

    public ProxySession(LoginManage loginManage, long timeout, Session.Handler<K, ProxySession<K, V>.SessionValue> dropHandler) {

        this.loginManage = loginManage;

        this.loginManage.addLoginListener(new LoginManage.LoginListener() {

            @Override
            public void loginEvent(LoginManage.LoginEvent event) {
                LoginManage.LoginInfo loginInfo = event.getLoginInfo();
                // Sessions are only invalidated when the new login disallows simultaneous logins.
                if (!loginInfo.isAllowSimultaneousLogin()) {
                    synchronized (accountKeyAndSessionsMap) {
                        HashSet<K> sessionsSet = accountKeyAndSessionsMap.get(loginInfo.getAccountKey());
                        if (sessionsSet != null) {
                            Iterator<K> sessionsItor = sessionsSet.iterator();
                            while (sessionsItor.hasNext()) {
                                // invalid does not change the index, so iterating the set here is
                                // not disturbed by it. The message carries the raw millisecond
                                // login time and the login IP.
                                invalid(sessionsItor.next(), String.format("The account is logged at other time [%s] and ip address [%s].", loginInfo.getLoginTime(), loginInfo.getLoginIp()));
                            }
                        }
                    }
                }
            }
        });

        // Drops the account mapping of each entry that Session passes to this handler, so the
        // index does not keep ids Session no longer holds, then hands the entry to dropHandler.
        this.session = new Session<>(timeout, new Session.Handler<K, SessionValue>() {
            @Override
            public void handle(Map.Entry<K, Pair<Long, SessionValue>> e) {
                removeSessionMapping(e.getKey());
                if (dropHandler != null) {
                    dropHandler.handle(e);
                }
            }
        });
    }

    /**
     * Stores v with no per-value expiry and returns the inner value of the SessionValue that
     * session.update returns, or null.
     */
    public V update(K k, V v) throws BaseException {
        SessionValue sessionVal = this.session.update(k, new SessionValue(v));
        return sessionVal != null ? sessionVal.value : null;
    }

    public V update(K k, V v, long timeout) throws BaseException {
        SessionValue sessionVal = this.session.update(k, new SessionValue(timeout, v));
        return sessionVal != null ? sessionVal.value : null;
    }

    /**
     * Expiry is checked before state, so an expired INVALID session reports SessionTimeout. Unlike
     * getAndUpdate, it neither removes nor refreshes the entry.
     */
    public V get(K key) throws BaseException {
        SessionValue sessionVal = this.session.get(key);
        if (sessionVal == null) {
            return null;
        }
        if (sessionVal.isExpired()) {
            throw new BaseException(403, "SessionTimeout");
        }
        if (sessionVal.state == IAMSessionState.INVALID) {
            throw new BaseException(403, "ForbiddenSimultaneousLogin", sessionVal.stateMessage);
        }
        return sessionVal.value;
    }

    /**
     * An expired entry is removed before the throw; an INVALID one is left in place and keeps
     * throwing on each call.
     */
    public V getAndUpdate(K k) throws BaseException {
        SessionValue sessionVal = this.session.getAndUpdate(k);
        if (sessionVal == null) {
            return null;
        }
        if (sessionVal.isExpired()) {
            session.remove(k);
            throw new BaseException(403, "SessionTimeout");
        }
        if (sessionVal.state == IAMSessionState.INVALID) {
            throw new BaseException(403, "ForbiddenSimultaneousLogin", sessionVal.stateMessage);
        }
        // Sliding window: with the default 1800000 ms and a call at T, the value is now valid
        // until T+1800000.
        sessionVal.validityTime = System.currentTimeMillis() + sessionVal.timeout;
        return sessionVal.value;
    }

    /**
     * Marks a live session INVALID in place; an expired one is removed and its value returned
     * instead of being marked.
     */
    public V invalid(K k, String stateMessage) {
        SessionValue sessionVal = this.session.get(k);
        if (sessionVal == null) {
            return null;
        }
        if (sessionVal.isExpired()) {
            return this.session.remove(k).value;
        }
        sessionVal.state = IAMSessionState.INVALID;
        sessionVal.stateMessage = stateMessage;
        return sessionVal.value;
    }

    public V remove(K k) {
        SessionValue sessionVal = this.session.remove(k);
        return sessionVal == null ? null : sessionVal.value;
    }
    /**
     * Assigned once in the constructor, after the login listener is registered.
     */
    private final Session<K, SessionValue> session;
}

/*
 * Mutable holder for authentication data: a token, session and user ids, a cookie name and value,
 * a mail address, a last quiz update value and a new id. The full constructor sets every field but
 * newId, and nothing checks the values.
 */
package com.ixrivan.qevlar.Model.User;

public class AuthToken {

    private String token;
    private String sessionId;
    private String userId;
    private String cookieName;
    private String cookie;
    private String mail;
    /**
     * Neither constructor sets newId; it stays null until setNewId is called.
     */
    private String newId;
    private long lastQuizUpdated;

    /**
     * Leaves every string null and lastQuizUpdated at 0, for callers that fill fields through
     * setters.
     */
    public AuthToken() {
    }

    public AuthToken(String token, String sessionId, String userId, String cookieName, String cookie, String mail, long lastQuizUpdated) {
        this.token = token;
        this.sessionId = sessionId;
        this.userId = userId;
        this.cookieName = cookieName;
        this.cookie = cookie;
        this.mail = mail;
        this.lastQuizUpdated = lastQuizUpdated;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCookieName() {
        return cookieName;
    }

    public void setCookieName(String cookieName) {
        this.cookieName = cookieName;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    /**
     * Returned exactly as stored; no conversion or unit is applied here.
     */
    public long getLastQuizUpdated() {
        return lastQuizUpdated;
    }

    public void setLastQuizUpdated(long lastQuizUpdated) {
        this.lastQuizUpdated = lastQuizUpdated;
    }

    public String getNewId() {
        return newId;
    }

    public void setNewId(String newId) {
        this.newId = newId;
    }
}

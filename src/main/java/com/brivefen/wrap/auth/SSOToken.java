package com.brivefen.wrap.auth;

/**
 * What a sign-in produced: a cookie (name and value) or a user name and password.
 */
public class SSOToken {
    public enum Type { COOKIE, USERNAME }

    private final Type mType;
    private final String mName;
    private final String mValue;

    /**
     * For USERNAME, name is the user name and value the password.
     */
    public SSOToken(Type type, String name, String value) {
        mType = type;
        mName = name;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}

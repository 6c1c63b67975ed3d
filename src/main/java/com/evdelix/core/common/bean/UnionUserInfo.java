package com.evdelix.core.common.bean;

/**
 * The login result, as Gson reads it from the login reply.
 */
public class UnionUserInfo {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}

package com.torbenix.unisdk;

/**
 * The account a channel SDK reports on login.
 */
public class UserInfo {
    /**
     * All fields start null; nothing here checks them.
     */
    public String channel;
    public String channelProductCode;
    public String userId;
    public String token;
}

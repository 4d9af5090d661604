/*
 * Plain data holder of public fields filled from a server reply, with no logic.
 */
package model;

/**
 * Upload token of one picture: its server id, whether the token is still valid, and the URL once
 * the file is stored.
 */
public class TokenInfo {

    public String id;
    public String token;
    public boolean isValidToken;
    public String url;
}

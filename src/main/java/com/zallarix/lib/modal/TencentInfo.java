/*
 * Holds an open id, access token and expiry, each starting as an empty string.
 */
package com.zallarix.lib.modal;

public class TencentInfo {
    public String openId="";
    public String accessToken="";
    public String expireIn="";
}

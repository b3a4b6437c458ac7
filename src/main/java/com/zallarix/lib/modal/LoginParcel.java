/*
 * Plain holder of login values: a type code and four strings.
 */
package com.zallarix.lib.modal;

public class LoginParcel {
    public int ttype;
    public String tid;
    public String tpassport;
    public String tnick;
    public String expire_in;
}

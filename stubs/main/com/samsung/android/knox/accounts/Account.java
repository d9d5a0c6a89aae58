/*
 * Stand-in for the Knox SDK's Exchange account record (Samsung devices only; not served by any
 * registry here).
 */
package com.samsung.android.knox.accounts;

public class Account {
    public long id;
    public String emailAddress;
}

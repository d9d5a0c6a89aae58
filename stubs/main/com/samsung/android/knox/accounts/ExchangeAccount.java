/*
 * Stand-in for the Knox SDK's description of a new Exchange ActiveSync account (Samsung devices
 * only; not served by any registry here).
 */
package com.samsung.android.knox.accounts;

public class ExchangeAccount {
    public String emailAddress;
    public String userName;
    public String domain;
    public String host;
    public String password;
    public String displayName;
    public int syncLookback;
    public int syncInterval;
    public String protocolVersion;
    public boolean useSSL;
    public boolean acceptAllCertificates;
    public int periodCalendar;
    public byte[] certificateData;
    public String certificatePassword;

    public ExchangeAccount(String emailAddress, String userName, String domain, String host,
            String password) {
        this.emailAddress = emailAddress;
        this.userName = userName;
        this.domain = domain;
        this.host = host;
        this.password = password;
    }
}

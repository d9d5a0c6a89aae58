/*
 * Builds an ExchangeAccount from a profile's plist dictionary. Each field is read through a
 * PlistParser, and the user name is split into a user part and a domain part.
 */
package com.to.auralismdm.profile.entity;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.profile.PlistParser;

public class ExchangeAccountFactory {
	public static ExchangeAccount create(NSDictionary dict) {
		PlistParser parser = new PlistParser(dict);
        ExchangeAccount exchangeAccount = new ExchangeAccount(parser.getString("PayloadUUID"));
        exchangeAccount.setDisplayName(parser.getString("PayloadDisplayName"));

        String username = parser.getString("UserName");
        // accepts both "user@domain" and "domain\\user"
        String[] splitUsername = username.split("([\\\\@])", 2);

        // The split limit of 2 means only the first separator counts. With no separator there is
        // one element, so the whole name is kept and no domain is set.
        if (splitUsername.length < 2) {
        	exchangeAccount.setUsername(username);
        } else if (username.contains("@")) {
        	// For "alice@corp" the parts are ["alice", "corp"], so the user comes first and the
        	// domain second.
        	exchangeAccount.setUsername(splitUsername[0]);
        	exchangeAccount.setDomain(splitUsername[1]);
        } else {
        	// For "CORP\bob" the parts are ["CORP", "bob"], so the order is reversed.
        	exchangeAccount.setUsername(splitUsername[1]);
        	exchangeAccount.setDomain(splitUsername[0]);
        }

        exchangeAccount.setEmailAddress(parser.getString("EmailAddress"));
        exchangeAccount.setServer(parser.getString("Host"));
        exchangeAccount.setUseSSL(parser.getBoolean("SSL"));
        exchangeAccount.setCertificateName(parser.getString("PayloadCertificateUUID"));
        return exchangeAccount;
	}
}

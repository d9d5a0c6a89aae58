package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.profile.entity.ExchangeAccount;
import com.to.auralismdm.profile.entity.ExchangeAccountFactory;

/**
 * Exchange account payload that builds an ExchangeAccount from the same dictionary once, at
 * construction, and keys itself by that account's email address.
 */
public class ExchangePayload extends AbstractPayload {

    public static final String TYPE = "com.apple.eas.account";

    private ExchangeAccount exchangeAccount;

    public ExchangePayload(NSDictionary dict) {
        super(dict);
        // Built eagerly, so a dictionary the factory cannot turn into an account fails here,
        // before the payload exists.
        this.exchangeAccount = ExchangeAccountFactory.create(dict);
    }

    @Override
    public String getMappedIdentifier() {
        // The type prefix plus the account's email address, so two Exchange payloads for the same
        // address map to the same identifier.
        return TYPE + "." + exchangeAccount.getEmailAddress();
    }

    public ExchangeAccount getExchangeAccount() {
        return exchangeAccount;
    }
}

/*
 * Turns a raw payload dictionary into the matching Payload subclass by comparing its PayloadType
 * string against each class's TYPE constant.
 */
package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.profile.exception.UnsupportedPayloadException;

public class PayloadFactory {

    public static Payload createPayload(NSDictionary payload) throws UnsupportedPayloadException {
        // The PayloadType entry is turned into text with toString; a dictionary with no such entry
        // fails at this line, before any comparison is made.
        String payloadType = payload.get("PayloadType").toString();
        // Matches are exact and case-sensitive, and the first equal TYPE wins, so for example
        // "com.apple.mdm" builds an MdmPayload; a new payload class needs its own branch here to
        // be created at all.
        if (DummyPayload.TYPE.equals(payloadType)) {
            return new DummyPayload(payload);
        } else if (ScepPayload.TYPE.equals(payloadType)) {
            return new ScepPayload(payload);
        } else if (MdmPayload.TYPE.equals(payloadType)) {
            return new MdmPayload(payload);
        } else if (RootCertificatePayload.TYPE.equals(payloadType)) {
            return new RootCertificatePayload(payload);
        } else if (PasscodePayload.TYPE.equals(payloadType)) {
            return new PasscodePayload(payload);
        } else if (RestrictionsPayload.TYPE.equals(payloadType)) {
            return new RestrictionsPayload(payload);
        } else if (WebClipPayload.TYPE.equals(payloadType)) {
            return new WebClipPayload(payload);
        } else if (ExchangePayload.TYPE.equals(payloadType)) {
            return new ExchangePayload(payload);
        } else if (WifiPayload.TYPE.equals(payloadType)) {
            return new WifiPayload(payload);
        }
        // Reached for any type string that no branch matched, with the rejected value placed in
        // the message.
        throw new UnsupportedPayloadException("Unknown payload type: " + payloadType);
    }

}

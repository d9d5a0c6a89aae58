package com.to.auralismdm.profile;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.Objects;

/**
 * Wraps an NSDictionary with typed getters. Defaults apply only when a key is absent. A present
 * key holding another plist type throws ClassCastException in every getter except getString.
 */
public class PlistParser {

    protected NSDictionary dictionary;

    /**
     * Construct a wrapper for the given {@link NSDictionary}
     * for easier parsing of the plist contained in the dictionary
     *
     * @param dictionary
     *          the NSDictionary wrapped by this instance
     */
    public PlistParser(NSDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * @see PlistParser#getString(String, String)
     */
    public String getString(String key) {
        // A missing key yields "" rather than null.
        return getString(key, "");
    }

    /**
     * Returns the String value for the specified key or the default
     * value if key does not exist
     *
     * @param key
     *          the plist object key
     * @param defaultValue
     *          value to return if key does not exist
     * @return
     *          the String value for the specified key or the default
     *          value if key does not exist
     */
    public String getString(String key, String defaultValue) {
        // Any value type is accepted here and converted with toString; the other getters cast
        // instead.
        return dictionary.containsKey(key) ? dictionary.get(key).toString() : defaultValue;
    }

    /**
     * @see PlistParser#getInt(String, int)
     */
    public int getInt(String key) {
        // A missing key yields 0, so an absent value cannot be told apart from a stored 0 without
        // hasKey.
        return getInt(key, 0);
    }

    /**
     * Returns the int value for the specified key or the default
     * value if key does not exist
     *
     * @param key
     *          the plist object key
     * @param defaultValue
     *          value to return if key does not exist
     * @return
     *          the int value for the specified key or the default
     *          value if key does not exist
     */
    public int getInt(String key, int defaultValue) {
        return dictionary.containsKey(key) ?
                ((NSNumber) dictionary.get(key)).intValue() :
                defaultValue;
    }

    /**
     * @see PlistParser#getLong(String, long)
     */
    public long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Returns the long value for the specified key or the default
     * value if key does not exist
     *
     * @param key
     *          the plist object key
     * @param defaultValue
     *          value to return if key does not exist
     * @return
     *          the long value for the specified key or the default
     *          value if key does not exist
     */
    public long getLong(String key, long defaultValue) {
        return dictionary.containsKey(key) ?
                ((NSNumber) dictionary.get(key)).longValue() :
                defaultValue;
    }

    /**
     * @see PlistParser#getBoolean(String, boolean)
     */
    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return getBoolean(key, false);
    }

    /**
     * Returns the boolean value for the specified key or the default
     * value if key does not exist
     *
     * @param key
     *          the plist object key
     * @param defaultValue
     *          value to return if key does not exist
     * @return
     *          the boolean value for the specified key or the default
     *          value if key does not exist
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return dictionary.containsKey(key) ?
                ((NSNumber) dictionary.get(key)).boolValue() :
                defaultValue;
    }

    /**
     * @see PlistParser#getDouble(String, double)
     */
    public double getDouble(String key) {
        return getDouble(key, 0.0);
    }

    /**
     * Returns the double value for the specified key or the default
     * value if key does not exist
     *
     * @param key
     *          the plist object key
     * @param defaultValue
     *          value to return if key does not exist
     * @return
     *          the double value for the specified key or the default
     *          value if key does not exist
     */
    public double getDouble(String key, double defaultValue) {
        return dictionary.containsKey(key) ?
                ((NSNumber) dictionary.get(key)).doubleValue() :
                defaultValue;
    }

    /**
     * @see PlistParser#getData(String, byte[])
     */
    public byte[] getData(String key) {
        // A new empty array per call, so callers never share or mutate a common default.
        return getData(key, new byte[]{});
    }

    /**
     * Returns the byte array for the specified key or the default
     * value if key does not exist
     *
     * @param key
     *          the plist object key
     * @param defaultValue
     *          value to return if key does not exist
     * @return
     *          the byte array for the specified key or the default
     *          value if key does not exist
     */
    public byte[] getData(String key, byte[] defaultValue) {
        return dictionary.containsKey(key) ?
                ((NSData) dictionary.get(key)).bytes() :
                defaultValue;
    }

    /**
     * @see PlistParser#getDictionary(String, NSDictionary)
     */
    public PlistParser getDictionary(String key) {
        // A missing key yields a parser over an empty dictionary, so chained lookups fall back to
        // defaults. For example, getDictionary("a").getInt("b") returns 0 when "a" is absent.
        return getDictionary(key, new NSDictionary());
    }

    /**
     * Returns the {@link PlistParser} for the dictionary {@link NSDictionary}
     * of the specified key or the PlistParser of the default NSDictionary
     * value if key does not exist
     *
     * @param key
     *          the plist object key
     * @param defaultValue
     *          NSDictionary to return if key does not exist
     * @return
     *          the {@link PlistParser} for the dictionary {@link NSDictionary}
     *          of the specified key or the PlistParser of the default NSDictionary
     *          value if key does not exist
     */
    public PlistParser getDictionary(String key, NSDictionary defaultValue) {
        return new PlistParser(dictionary.containsKey(key) ?
                (NSDictionary) dictionary.get(key) :
                defaultValue);
    }

    /**
     * @see PlistParser#getArray(String, NSObject[])
     */
    public NSObject[] getArray(String key) {
        // Unlike the other single-argument getters, the default here is null, so callers must
        // check the result.
        return getArray(key, null);
    }

    /**
     * Returns the NSObject array of the specified key or the default
     * value if key does not exist
     *
     * @param key
     *          the plist object key
     * @param defaultValue
     *          NSObject array to return if key does not exist
     * @return
     *          the NSObject array of the specified key or the default
     *          value if key does not exist
     */
    public NSObject[] getArray(String key, NSObject[] defaultValue) {
        // Returns the NSArray's backing element array.
        return dictionary.containsKey(key) ?
                ((NSArray) dictionary.get(key)).getArray() :
                defaultValue;
    }

    /**
     * Checks whether the underlying plist {@link NSDictionary}
     * contains the given key
     *
     * @param key
     *          the plist object key
     * @return
     *          true if key exists in the dictionary
     */
    public boolean hasKey(String key) { return dictionary.containsKey(key); }

    /**
     * Two parsers are equal when their wrapped dictionaries are equal, regardless of instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlistParser that = (PlistParser) o;
        return Objects.equals(dictionary, that.dictionary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dictionary);
    }
}

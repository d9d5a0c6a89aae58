/*
 * Answers a DeviceInformation command. The constructor turns the command's Queries array into
 * Query enum values, and getResult walks that list, reading each answer from the agent's Device,
 * Android system services, storage statistics or settings and putting it into one dictionary.
 * After the loop the dictionary goes through PlistUtil.removeNullStrings and is wrapped in a
 * DeviceInformationResult with status Acknowledged. That result's getDictionary adds the answers
 * as QueryResponses next to the base keys. Names that are not Query constants are dropped at parse
 * time, so getResult only sees known queries.
 */
package com.to.auralismdm.mdm.message;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.device.SamsungDevice;
import com.to.auralismdm.device.policy.DevicePolicy;
import com.to.auralismdm.device.policy.PasswordPolicy;
import com.to.auralismdm.device.wifi.WifiUtil;
import com.to.auralismdm.profile.PlistParser;
import com.to.auralismdm.util.PlistUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;

/**
 * Extends AbstractMdmMessage directly and implements MdmCommand itself, so it gets the parser and
 * CommandUUID from the superclass constructor.
 */
public class DeviceInformationRequest extends AbstractMdmMessage implements MdmCommand {
    /**
     * CommandFactory matches the server's RequestType against this value to pick this class.
     */
    public static final String TYPE = "DeviceInformation";

    /**
     * Parsed queries, kept in the order the server listed them. getResult answers them in that
     * order, and a repeated query just rewrites the same key.
     */
    protected ArrayList<Query> queries;

    public DeviceInformationRequest(NSDictionary params) {
        super(params);

        queries = new ArrayList<>();
        // Queries sits inside the Command sub-dictionary, not at the top level where CommandUUID
        // is read.
        PlistParser plist = parser.getDictionary("Command");
        for (NSObject stringObject : plist.getArray("Queries")) {
            try {
                // Enum.valueOf needs an exact, case-sensitive match, so "udid" would not map to
                // UDID.
                queries.add(Query.valueOf(stringObject.toString()));
            } catch (IllegalArgumentException e) {
                Log.i(AuralisAgent.TAG, "device info " + stringObject + " is not implemented");
            }
        }
    }

    /**
     * Every service, StatFs and policy object below is fetched once up front, whether or not any
     * query needs it, and then shared by all cases of the switch.
     */
    @Override
    public MdmResult getResult(Context context) {
        NSDictionary queryResponses = new NSDictionary();
        Device device = AuralisAgent.getInstance(context).getDevice();

        // The StatFs over the data directory serves the internal capacity queries; the second one,
        // over the primary external storage directory, serves the External queries.
        StatFs internalSpace = new StatFs(Environment.getDataDirectory().getPath());
        StatFs externalSpace = new StatFs(Environment.getExternalStorageDirectory().getPath());

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null on devices without a Bluetooth adapter, which the BluetoothMAC case checks before
        // use.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The connection info snapshot is read once and used only for WiFiSSID.
        WifiInfo wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

        DevicePolicy policy = AuralisAgent.getInstance(context).getDevice().getDevicePolicy();
        PasswordPolicy passwordPolicy = policy.getPasswordPolicy();

        // A Query with no case in this switch, such as ModelName or ProductName, puts nothing and
        // is left out of the response.
        for (Query query : queries) {
            switch (query) {
                case UDID:
                    queryResponses.put("UDID", device.getUDID());
                    break;
                case DeviceName:
                    queryResponses.put("DeviceName", device.getDeviceName());
                    break;
                case OSVersion:
                    queryResponses.put("OSVersion", device.getVersion());
                    break;
                case BuildVersion:
                    queryResponses.put("BuildVersion", Build.ID);
                    break;
                case Model:
                    queryResponses.put("Model", device.getModelName());
                    break;
                case Vendor:
                    // StringUtils.capitalize only upper-cases the first character, so a
                    // manufacturer of "samsung" is reported as "Samsung".
                    queryResponses.put("Vendor", StringUtils.capitalize(Build.MANUFACTURER));
                    break;
                case BatteryLevel:
                    queryResponses.put("BatteryLevel", device.getBatteryLevel());
                    break;
                case CellularTechnology:
                    queryResponses.put("CellularTechnology", telephony.getPhoneType());
                    break;
                case IMEI:
                    queryResponses.put("IMEI", device.getImei());
                    break;
                case MEID:
                    queryResponses.put("MEID", device.getMeid());
                    break;
                case ModemFirmwareVersion:
                    queryResponses.put("ModemFirmwareVersion", telephony.getDeviceSoftwareVersion());
                    break;
                case SerialNumber:
                    queryResponses.put("SerialNumber", device.getSerial());
                    break;
                case ICCID:
                    // ICCID is only read below Android Q; on Q and later no key is added.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        queryResponses.put("ICCID", telephony.getSimSerialNumber());
                    }
                    break;
                case BluetoothMAC:
                    if (bluetooth != null) {
                        String macAddress = bluetooth.getAddress();
                        // When the adapter returns this fixed address, the value of the
                        // bluetooth_address secure setting is reported instead.
                        if ("02:00:00:00:00:00".equals(macAddress))
                        macAddress = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
                        queryResponses.put("BluetoothMAC", macAddress);
                    }
                    break;
                case WiFiMAC:
                    queryResponses.put("WiFiMAC", WifiUtil.getWifiMacAddress(context));
                    break;
                case WiFiIp:
                    // Each address from WifiUtil.getWifiInetAddresses becomes its textual host
                    // address; with no addresses the response holds an empty array.
                    Enumeration<InetAddress> wiFiInetAddresses = WifiUtil.getWifiInetAddresses();
                    ArrayList<String> ipAddresses = new ArrayList<>();
                    while (wiFiInetAddresses.hasMoreElements()) {
                        ipAddresses.add(wiFiInetAddresses.nextElement().getHostAddress());
                    }
                    queryResponses.put("WiFiIp", ipAddresses.toArray());
                    break;
                case WiFiSSID:
                    queryResponses.put("WiFiSSID", wifi.getSSID());
                    break;
                case CurrentCarrierNetwork:
                    queryResponses.put("CurrentCarrierNetwork", telephony.getNetworkOperatorName());
                    break;
                // SIMCarrierNetwork falls through, so both queries write the SIM operator name
                // under the SubscriberCarrierNetwork key and no SIMCarrierNetwork key is ever
                // added.
                case SIMCarrierNetwork:
                case SubscriberCarrierNetwork:
                    queryResponses.put("SubscriberCarrierNetwork", telephony.getSimOperatorName());
                    break;
                case PhoneNumber:
                    queryResponses.put("PhoneNumber", telephony.getLine1Number());
                    break;
                case VoiceMailNumber:
                    queryResponses.put("VoiceMailNumber", telephony.getVoiceMailNumber());
                    break;
                case DataRoamingEnabled:
                    // Reported as the raw secure-setting string, not a boolean; the same holds for
                    // AdbEnabled.
                    queryResponses.put("DataRoamingEnabled", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DATA_ROAMING));
                    break;
                case IsRoaming:
                    queryResponses.put("IsRoaming", telephony.isNetworkRoaming());
                    break;
                case SubscriberMCC:
                    queryResponses.put("SubscriberMCC", telephony.getSimCountryIso());
                    break;
                case SubscriberMNC:
                    queryResponses.put("SubscriberMNC", telephony.getSimOperator());
                    break;
                case CurrentMCC:
                    queryResponses.put("CurrentMCC", telephony.getNetworkCountryIso());
                    break;
                case CurrentMNC:
                    queryResponses.put("CurrentMNC", telephony.getNetworkOperator());
                    break;
                case DeviceCapacity:
                    // Total bytes are block size times block count, computed as longs. For
                    // example, 4096-byte blocks times 2,000,000 blocks gives 8,192,000,000.
                    queryResponses.put("DeviceCapacity", internalSpace.getBlockSizeLong() * internalSpace.getBlockCountLong());
                    break;
                case AvailableDeviceCapacity:
                    // Counts only the blocks available to apps; for example, 4096 times 500,000
                    // gives 2,048,000,000.
                    queryResponses.put("AvailableDeviceCapacity", internalSpace.getBlockSizeLong() * internalSpace.getAvailableBlocksLong());
                    break;
                case ExternalCapacity:
                    // Same arithmetic as the internal queries, applied to the external StatFs.
                    queryResponses.put("ExternalCapacity", externalSpace.getBlockSizeLong() * externalSpace.getBlockCountLong());
                    break;
                case AvailableExternalCapacity:
                    queryResponses.put("AvailableExternalCapacity", externalSpace.getBlockSizeLong() * externalSpace.getAvailableBlocksLong());
                    break;
                case AdbEnabled:
                    queryResponses.put("AdbEnabled", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ADB_ENABLED));
                    break;
                case InstallNonMarketApps:
                    // Up to N_MR1 the secure setting string is used. Later versions use the
                    // restriction policy, mapped to "1" or "0", but only where SamsungDevice
                    // reports availability; otherwise no key is added.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        queryResponses.put("InstallNonMarketApps", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS));
                    } else if (SamsungDevice.isAvailable(context)) {
                        queryResponses.put("InstallNonMarketApps", SamsungDevice.getEdm(context).getRestrictionPolicy().isNonMarketAppAllowed() ? "1" : "0");
                    }
                    break;
                case AppVersion:
                    // Reports the versionName of this agent's own package. A lookup failure is
                    // only printed, and the key is left out.
                    try {
                        queryResponses.put("AppVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case PasscodeSufficient:
                    // Booleans from the agent's PasswordPolicy and DevicePolicy wrappers, read
                    // through the objects fetched before the loop.
                    queryResponses.put("PasscodeSufficient", passwordPolicy.isPasswordSufficient());
                    break;
                case DeviceEncrypted:
                    queryResponses.put("DeviceEncrypted", policy.isStorageEncrypted());
                    break;
                case PasscodePolicy:
                    // getPasscodePolicy builds a fresh nested dictionary each time this query
                    // appears.
                    queryResponses.put("PasscodePolicy", getPasscodePolicy(context));
                    break;
            }
        }
        // Runs once over the finished dictionary, after every query has been answered.
        PlistUtil.removeNullStrings(queryResponses);
        // The result always carries Acknowledged; a query that could not be answered just leaves
        // its key out rather than producing an error status.
        return new DeviceInformationResult(this, MdmResult.Status.Acknowledged, queryResponses);
    }

    /**
     * Each getter is called with a null admin component, so each value is the platform's aggregate
     * over all active device admins.
     */
    private NSDictionary getPasscodePolicy(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        NSDictionary passcodePolicy = new NSDictionary();
        passcodePolicy.put("Quality", devicePolicyManager.getPasswordQuality(null));
        passcodePolicy.put("MinLength", devicePolicyManager.getPasswordMinimumLength(null));
        passcodePolicy.put("MinLetters", devicePolicyManager.getPasswordMinimumLetters(null));
        passcodePolicy.put("MaxFailedAttempts", devicePolicyManager.getMaximumFailedPasswordsForWipe(null));
        passcodePolicy.put("MinLowercase", devicePolicyManager.getPasswordMinimumLowerCase(null));
        passcodePolicy.put("MinNonLetter", devicePolicyManager.getPasswordMinimumNonLetter(null));
        passcodePolicy.put("MinNumeric", devicePolicyManager.getPasswordMinimumNumeric(null));
        passcodePolicy.put("MinSymbols", devicePolicyManager.getPasswordMinimumSymbols(null));
        passcodePolicy.put("MinUppercase", devicePolicyManager.getPasswordMinimumUpperCase(null));
        // The password expiration timeout in milliseconds, not a lock-screen timeout.
        passcodePolicy.put("Timeout", devicePolicyManager.getPasswordExpirationTimeout(null));
        return passcodePolicy;
    }


    /**
     * Constant names double as wire names. The constructor maps incoming strings with valueOf, and
     * getResult uses the same spellings as response keys in all but the SIMCarrierNetwork case.
     */
    public enum Query {
        UDID,
        DeviceName,
        Vendor,
        OSVersion,
        BuildVersion,
        ModelName,
        Model,
        ProductName,
        SerialNumber,
        DeviceCapacity,
        AvailableDeviceCapacity,
        BatteryLevel,
        CellularTechnology,
        IMEI,
        MEID,
        ModemFirmwareVersion,
        ICCID,
        BluetoothMAC,
        WiFiMAC,
        EthernetMAC,
        CurrentCarrierNetwork,
        SIMCarrierNetwork,
        SubscriberCarrierNetwork,
        CarrierSettingsVersion,
        PhoneNumber,
        VoiceRoamingEnabled,
        DataRoamingEnabled,
        IsRoaming,
        SubscriberMCC,
        SubscriberMNC,
        CurrentMCC,
        CurrentMNC,
        WiFiIp,
        WiFiIp6,
        WiFiSSID,
        ExternalCapacity,
        AvailableExternalCapacity,
        VoiceMailNumber,
        AdbEnabled,
        InstallNonMarketApps,
        AppVersion,
        PasscodeSufficient,
        DeviceEncrypted,
        PasscodePolicy
    }

    /**
     * Inner, non-static class, so each result keeps a reference to its request. getUuid is
     * inherited from AbstractMdmResult and returns the request's CommandUUID.
     */
    final private class DeviceInformationResult extends AbstractMdmResult implements MdmResult {
        protected NSDictionary result;

        private DeviceInformationResult(MdmCommand cmd, Status status, NSDictionary queryResults) {
            super(cmd, status);
            this.result = queryResults;
        }

        /**
         * Adds the collected answers as QueryResponses on top of UDID, CommandUUID, Status and
         * ErrorChain from the base classes. ErrorChain is an empty array here because no error is
         * added.
         */
        public NSDictionary getDictionary(Context context) {
            NSDictionary params = super.getDictionary(context);
            params.put("QueryResponses", result);
            return params;
        }
    }
}

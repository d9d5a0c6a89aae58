/*
 * Builds Profile objects from property-list data, choosing the subclass by the PayloadType value.
 * It stores, loads and deletes them as XML plist files named after the profile identifier, in a
 * profiles directory under the app's files directory. Each such path comes from getProfileFile,
 * which refuses identifiers that resolve outside that directory. Parse and type failures are
 * reported as InvalidProfileException.
 */
package com.to.auralismdm.profile;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.profile.exception.InvalidProfileException;
import com.to.auralismdm.profile.exception.InvalidProfileTypeException;
import com.to.auralismdm.profile.exception.ProfileNotFoundException;

import java.io.File;
import java.io.IOException;

public class ProfileFactory {

	public static final String PROFILE_DIR = "profiles";

	public static Profile createProfile(NSDictionary dict) throws InvalidProfileException {
		if (!dict.containsKey("PayloadType"))
			throw new InvalidProfileException("missing type");

		return createProfile(dict.get("PayloadType").toString(), dict);
	}

	/**
	 * ProfileServiceProfile.TYPE yields a ProfileServiceProfile. ConfigurationProfile.TYPE or
	 * "AndroidConfiguration" yields a ConfigurationProfile. Any other type throws.
	 */
	public static Profile createProfile(String type, NSDictionary dict) throws InvalidProfileTypeException {
		if (ProfileServiceProfile.TYPE.equals(type)) {
			return new ProfileServiceProfile(dict);
		} else if (ConfigurationProfile.TYPE.equals(type)
				|| "AndroidConfiguration".equals(type)) {
			return new ConfigurationProfile(dict);
		}

		throw new InvalidProfileTypeException();
	}

	/**
	 * Any failure is wrapped, including a root that is not a dictionary (ClassCastException) or an
	 * unknown type. getBytes uses the platform default charset.
	 */
	public static Profile createProfile(String string) throws InvalidProfileException {
		NSDictionary dict;
		try {
			dict = (NSDictionary) PropertyListParser.parse(string.getBytes());
			return ProfileFactory.createProfile(dict);
		} catch (Exception e) {
			throw new InvalidProfileException(e);
		}
	}

	/**
	 * Overwrites a stored profile with the same identifier. I/O failures are only printed, so the
	 * caller cannot tell whether the save worked.
	 */
	public static void saveProfile(Context context, Profile profile) {
		// save profile
		File dir = new File(context.getFilesDir(), PROFILE_DIR);
		// A plain file occupying the directory name is replaced by a directory.
		if (!dir.exists()) {
			dir.mkdir();
		} else if (dir.isFile()) {
			dir.delete();
			dir.mkdir();
		}

		try {
			File file = getProfileFile(context, profile.identifier);
			Log.i(AuralisAgent.TAG, "saving profile to " + file);
			if (!file.exists())
				file.createNewFile();
			PropertyListParser.saveAsXML(profile.dictionary, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Profile getProfile(Context context, String identifier) throws ProfileNotFoundException,
			InvalidProfileException {
		File file;
		try {
			file = getProfileFile(context, identifier);
		} catch (IOException e) {
			throw new InvalidProfileException(e);
		}
		if (!file.exists()) {
			throw new ProfileNotFoundException("profile " + identifier + " not found");
		}
		return getProfile(file);
	}

	public static Profile getProfile(File file) throws InvalidProfileException {
		NSDictionary dict;
		try {
			dict = (NSDictionary) PropertyListParser.parse(file);
		} catch (Exception e) {
			throw new InvalidProfileException(e);
		}
		try {
			return ProfileFactory.createProfile(dict);
		} catch(InvalidProfileTypeException ex) {
			throw new InvalidProfileException(ex);
		}
	}

	/**
	 * The profile is read before its file is deleted, so remove can use its contents. If reading
	 * fails, the file stays and nothing is undone; errors are only printed.
	 */
	public static void removeProfile(Context context, String identifier) {
		try {
			File file = getProfileFile(context, identifier);
			Profile p = ProfileFactory.getProfile(context, identifier);
			file.delete();
			p.remove(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The trailing separator keeps a sibling such as "profiles2" from passing the prefix test. The
	 * identifier "../x" resolves to filesDir/x.plist and is rejected.
	 */
	private static File getProfileFile(Context context, String identifier) throws IOException {
		File dir = new File(context.getFilesDir(), PROFILE_DIR);
		File file = new File(dir, identifier + ".plist");
		String dirPath = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("invalid profile identifier " + identifier);
		}
		return file;
	}

	/**
	 * Each stored profile is loaded, its file deleted and then removed in turn.
	 */
	public static void removeAllProfiles(Context context) {
		try {
			File dir = new File(context.getFilesDir(), PROFILE_DIR);
			if (!dir.exists())
				return;
			File[] files = dir.listFiles();
			for (File file : files) {
				// One unreadable profile does not keep the others installed.
				try {
					Profile p = ProfileFactory.getProfile(file);
					file.delete();
					p.remove(context);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

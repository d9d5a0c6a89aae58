/*
 * Removes null-valued string entries from a plist dictionary in place.
 */
package com.to.auralismdm.util;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.Iterator;
import java.util.Map;

public final class PlistUtil {

	public static void removeNullStrings(NSDictionary app) {
		Iterator<Map.Entry<String, NSObject>> iterator = app.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, NSObject> next = iterator.next();
			if(next.getValue() instanceof NSString && next.getValue().toString() == null) {
				// Removing through the iterator avoids the ConcurrentModificationException that a
				// direct map removal could raise during the loop.
				iterator.remove();
			}
		}
	}
}

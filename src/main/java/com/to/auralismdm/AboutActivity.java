/*
 * Builds the about screen from a fixed list of third-party components, inflating one row per entry
 * with the component's name, a tappable project link and a tappable license link, then shows the
 * application's version name and code. onCreate does everything in one pass: it sets the layout
 * first so the later findViewById calls resolve, then adds the rows, then reads the version from
 * the package manager. Component is a plain holder for the four strings each row needs.
 */
package com.to.auralismdm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * {@link AboutActivity} displays information about the application.
 */
public class AboutActivity extends Activity {
    /**
     * Initializes the user interface.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView aboutView = findViewById(R.id.about_text);
        // Gives the about text a link movement method so its anchors respond to taps; without it
        // the links render but are not clickable.
        aboutView.setMovementMethod(LinkMovementMethod.getInstance());

        // Rows appear top to bottom in the same order the entries are appended here.
        ArrayList<Component> components = new ArrayList<Component>();

        components.add(new Component(
            "jitsi-android (Certificate Viewer)",
            "https://github.com/jitsi/jitsi-android",
            "GNU Lesser General Public License v2.1",
            "https://github.com/jitsi/jitsi-android/blob/master/LICENSE"));

        components.add(new Component(
            "jscep",
            "https://github.com/jscep/jscep",
            "MIT License",
            "https://github.com/jscep/jscep/blob/master/LICENCE.txt"));
        
        components.add(new Component(
        		"dd-plist",
        		"https://code.google.com/p/plist/",
        		"MIT License",
        		"https://code.google.com/p/plist/"));

        LinearLayout list = findViewById(R.id.component_list);
        for (Component component : components) {
            LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but attachToRoot false gives the row the list's layout
            // parameters while leaving insertion to the addView call below, so each row is added
            // exactly once.
            View v = inflater.inflate(R.layout.component_item, list, false);

            TextView title = v.findViewById(R.id.title);
            TextView link = v.findViewById(R.id.link);
            TextView licenseLink = v.findViewById(R.id.link_License);

            title.setText(component.name);
            // The anchor uses the URL both as target and as visible label, so the row shows the
            // raw URL.
            link.setText(Html.fromHtml("<a href='" + component.link + "'>" +
                component.link + "</a>"));
            link.setMovementMethod(LinkMovementMethod.getInstance());
            // Combines plain text with an anchor, producing for example "MIT License: " followed
            // by the URL, where only the URL part is tappable.
            licenseLink.setText(Html.fromHtml(component.licenseName + ": <a href='" +
                component.licenseLink + "'>" + component.licenseLink + "</a>"));
            licenseLink.setMovementMethod(LinkMovementMethod.getInstance());

            list.addView(v);
        }

        // Display application version.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                PackageManager.GET_META_DATA);
            TextView version = findViewById(R.id.version);
            // Shows the version name followed by the numeric code; a name of 1.2 with code 12 is
            // displayed as "1.2 (12)".
            version.setText(String.format(
                "%s (%s)", packageInfo.versionName, packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // The package queried is this app's own, so the lookup is not expected to fail; if it
            // does, the activity crashes instead of showing a blank version.
            throw new RuntimeException(e);
        }
    }

    /**
     * This class represents a component of the application.
     */
    private class Component {
        /**
         * All four fields are final and set once in the constructor, so an entry cannot change
         * after it is added to the list.
         */
        public final String name;
        public final String link;
        public final String licenseName;
        public final String licenseLink;

        /**
         * Constructs an instance of this class.
         */
        public Component(final String name,
                         final String link,
                         final String licenseName,
                         final String licenseLink) {
            this.name = name;
            this.link = link;
            this.licenseName = licenseName;
            this.licenseLink = licenseLink;
        }
    }
}

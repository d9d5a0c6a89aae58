/*
 * Robolectric test that opens the about screen from MainActivity's options menu and checks its
 * component list. The list must show three titles in a fixed order, and the second entry's link
 * and licence text are checked, along with the version line.
 */
package com.to.auralismdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Host host = new Host();

    @Test
    public void aboutMenuShowsTheComponentsWithTheirLinksAndTheVersion() {
        MainActivity main = host.start(MainActivity.class, new Intent());
        // AppCompat builds the options menu on an animation frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The menu comes from MainActivity's private field "menu" via reflection, so renaming that
        // field breaks this test.
        Menu menu = ReflectionHelpers.getField(main, "menu");
        assertTrue(menu.performIdentifierAction(R.id.about, 0));
        host.settle();
        AboutActivity about = host.find(AboutActivity.class);

        ViewGroup list = about.findViewById(R.id.component_list);
        List<String> titles = new ArrayList<>();
        // Collects each row's title in display order, so the assertion below also checks the
        // order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(List.of("jitsi-android (Certificate Viewer)", "jscep", "dd-plist"), titles);
        // Index 1 is the second row; its link text must carry a URLSpan, and the span's URL is
        // checked rather than only the visible text.
        TextView link = list.getChildAt(1).findViewById(R.id.link);
        assertEquals("https://github.com/jscep/jscep",
                ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());
        TextView licence = list.getChildAt(1).findViewById(R.id.link_License);
        assertEquals("MIT License: https://github.com/jscep/jscep/blob/master/LICENCE.txt", licence.getText().toString());
        // Compared as an exact string, so it must change whenever the app's version changes.
        assertEquals("1.4.4 (144)", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}

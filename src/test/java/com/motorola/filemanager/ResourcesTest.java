/*
 * Checks that resource ids the app writes as decimal literals match the built resources under
 * Robolectric. One literal equals its hex form and resolves to a string resource. Layout
 * 2130903064 inflates to a view holding R.id.map. Two literal view ids exist in the multi-pane
 * layout.
 */
package com.motorola.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The aapt-built resources load under Robolectric at the ids the code writes literally. */
public class ResourcesTest extends AppTestBase {
    @Test
    public void literalIdsResolveToAaptResources() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(0x7f0a0028, 2131361832);
        assertEquals("string", ctx.getResources().getResourceTypeName(2131361832));
        assertEquals(0x7f0e0076, R.id.content1);
        View main = LayoutInflater.from(ctx).inflate(2130903064, null);
        assertNotNull(main.findViewById(R.id.map));
        View multi = LayoutInflater.from(ctx).inflate(R.layout.main_multipane, null);
        assertNotNull(multi.findViewById(2131624054));
        assertNotNull(multi.findViewById(2131624061));
    }
}

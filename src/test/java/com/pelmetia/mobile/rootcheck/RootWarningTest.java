/*
 * Checks that starting the app with the build tags test-keys shows the root warning toast, and
 * that a later check with release-keys shows nothing more.
 */
package com.pelmetia.mobile.rootcheck;

import android.app.Application;

import com.melletix.k9.DI;
import com.melletix.pelmetia.k9.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The app is created in the test, after the device's build tags are set. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RootWarningTest {

    @Test
    public void theStartWarnsOnARootedDeviceOnly() {
        ShadowBuild.setTags("test-keys");
        // With lazy loading the application is created only here, so its start already sees the
        // test-keys tag.
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.root_warning), ShadowToast.getTextOfLatestToast());

        ShadowBuild.setTags("release-keys");
        DI.get(RootChecker.class).showRootWarning();
        // The count stays at the one toast from the start, so release-keys brings no warning.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

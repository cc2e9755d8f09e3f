/*
 * Checks MainActivity's start and navigation: the launch dialog that stores the teller's name and
 * location and then asks for permissions, the screen it restores after recreation, and the drawer
 * that swaps one fragment into R.id.frame and closes. Robolectric does not run the drawer's slide
 * animation, so settle finishes it before each drawer check.
 */
package app.zalvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchDialogSavesNameAndLocationAndAsksPermissions() {
        // The controller is kept so the same activity can be recreated later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText name = dialog.findViewById(R.id.edtName);
        // Empty because no name is stored yet.
        assertEquals("", name.getText().toString());
        name.setText("Ana");
        ((EditText) dialog.findViewById(R.id.edtLocation)).setText("Cebu");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        assertEquals("Ana", prefs.getString("name", null));
        assertEquals("Cebu", prefs.getString("location", null));
        // Three permissions are requested once the dialog is accepted.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof SubmitFragment);
        assertEquals("Submit", activity.getTitle().toString());
        // A navigation icon shows the drawer toggle is attached to the toolbar.
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());

        // A recreated activity, as after a rotation, asks again and keeps its one Submit screen.
        controller.recreate();
        // One fragment, so the restored Submit screen is not added a second time.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The new dialog is filled with the values saved before recreation.
        assertEquals("Ana", ((EditText) dialog.findViewById(R.id.edtName)).getText().toString());
        assertEquals("Cebu", ((EditText) dialog.findViewById(R.id.edtLocation)).getText().toString());
    }

    /** Ends the drawer's slide: a frame's draw calls computeScroll, which Robolectric leaves out. */
    static void settle(DrawerLayout drawer) {
        // One second of looper time lets the slide's scheduled steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerSwapsScreensAndClosesAndBackClosesDrawerFirst() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Each row is a menu item, the fragment it must show and the expected title; the Bluetooth
        // screen leaves the title as Submit.
        Object[][] screens = {{R.id.nav_detect, BluetoothFragment.class, "Submit"},
                {R.id.nav_settings, SettingsFragment.class, "Settings"}, {R.id.nav_send, SubmitFragment.class, "Submit"}};
        for (Object[] screen : screens) {
            drawer.openDrawer(GravityCompat.START);
            settle(drawer);
            BluetoothFragmentTest.open(activity, (Integer) screen[0]);
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // One fragment after each tap shows screens are replaced, not stacked.
            assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
            assertEquals(screen[1], activity.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
            assertEquals(screen[2], activity.getTitle().toString());
        }

        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the open drawer; the second, with it closed, finishes
        // the activity.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

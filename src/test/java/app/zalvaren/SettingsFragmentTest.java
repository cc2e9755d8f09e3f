/*
 * Checks the admin-gated Settings screen: opening it shows a password prompt, the right password
 * dismisses it, a wrong one or Cancel finishes the activity, and Save writes the five fields to
 * the Prefs store. openSettings is the shared step, and the saved admin value becomes the password
 * that later prompts accept.
 */
package app.zalvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Same order as the preference keys checked in the save test, so index i pairs a field with
     * its key.
     */
    static final int[] FIELDS = {R.id.edtMobile, R.id.edtServer, R.id.edtCompany, R.id.edtNote, R.id.edtAdmin};

    /** Opens Settings from the drawer and answers the password prompt with the given button. */
    static AlertDialog openSettings(MainActivity activity, String password, int button) {
        BluetoothFragmentTest.open(activity, R.id.nav_settings);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter Admin Password", shadowOf(prompt).getMessage().toString());
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(button).performClick();
        // Idling runs what the button posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    @Test
    public void passwordIs1234UntilOneIsSavedAndWrongOrCancelFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The default password opens Settings, so the prompt is gone and the activity stays.
        assertFalse(openSettings(activity, "1234", AlertDialog.BUTTON_POSITIVE).isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("Settings", activity.getTitle().toString());
        // Saving on first use without typing a password keeps 1234.
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("1234", activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("admin", null));

        ((EditText) activity.findViewById(R.id.edtAdmin)).setText("9999");
        activity.findViewById(R.id.btnSave).performClick();
        openSettings(activity, "9999", AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        // After 9999 is saved, the old default fails: a toast and the activity finishing.
        openSettings(activity, "1234", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Wrong Password!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A fresh activity, because the first one is already finishing.
        MainActivity cancelled = Robolectric.setupActivity(MainActivity.class);
        openSettings(cancelled, "", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void saveStoresAllFiveValuesAndSettingsShowsThem() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        openSettings(activity, "1234", AlertDialog.BUTTON_POSITIVE);
        // One value per field in FIELDS order; the last, 4321, becomes the admin password.
        String[] values = {"0917", "5551234", "Lucky", "Good luck", "4321"};
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) activity.findViewById(FIELDS[i])).setText(values[i]);
        }
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("Saved Preferences", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        String[] keys = {"mobile", "server", "company", "note", "admin"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(values[i], prefs.getString(keys[i], null));
        }

        BluetoothFragmentTest.open(activity, R.id.nav_send);
        // Leaving and reopening Settings makes it load the stored values, and 4321 is now the
        // password.
        openSettings(activity, "4321", AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(values[i], ((TextView) activity.findViewById(FIELDS[i])).getText().toString());
        }
    }
}

package app.zalvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchDialogSavesNameAndLocationAndAsksPermissions() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText name = dialog.findViewById(R.id.edtName);
        assertEquals("", name.getText().toString());
        name.setText("Ana");
        ((EditText) dialog.findViewById(R.id.edtLocation)).setText("Cebu");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        assertEquals("Ana", prefs.getString("name", null));
        assertEquals("Cebu", prefs.getString("location", null));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof SubmitFragment);
        assertEquals("Submit", activity.getTitle().toString());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());

        Robolectric.setupActivity(MainActivity.class);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ana", ((EditText) dialog.findViewById(R.id.edtName)).getText().toString());
        assertEquals("Cebu", ((EditText) dialog.findViewById(R.id.edtLocation)).getText().toString());
    }
}

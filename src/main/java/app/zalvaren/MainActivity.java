/*
 * Hosts a navigation drawer and a frame showing one of three screens: submit, settings or
 * Bluetooth. Every onCreate shows a dialog prefilled with the saved name and location. Confirming
 * writes them back to "Prefs" and requests SMS and Bluetooth permissions if needed. The submit
 * screen fills the frame on a fresh start, and drawer choices then swap in a new fragment
 * instance.
 */
package app.zalvaren;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    EditText nameField, locationField;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // An id outside the three leaves fragment null. The empty transaction is still committed,
        // the drawer closes and true is returned, so the frame keeps its current screen.
        int id = item.getItemId();
        Fragment fragment = null;
        if (id == R.id.nav_settings) {
            fragment = new SettingsFragment();
        } else if (id == R.id.nav_send) {
            fragment = new SubmitFragment();
        } else if (id == R.id.nav_detect) {
            fragment = new BluetoothFragment();
        }

        // Not added to the back stack, so back does not return to the previous screen; with the
        // drawer closed it goes to the default handling.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            transaction.replace(R.id.frame, fragment);
        }

        transaction.commit();
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise takes the default action.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        final SharedPreferences.Editor prefsEdit = prefs.edit();
        // Not guarded by savedInstanceState, so the dialog appears again whenever the activity is
        // recreated.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_launch_dialog, null);
        builder.setView(dialogLayout);
        nameField = dialogLayout.findViewById(R.id.edtName);
        locationField = dialogLayout.findViewById(R.id.edtLocation);
        nameField.setText(prefs.getString("name", ""));
        locationField.setText(prefs.getString("location", ""));

        // Only CONFIRM saves. Dismissing the dialog another way keeps the old values and skips the
        // permission request.
        builder.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                prefsEdit.putString("name", nameField.getText().toString());
                prefsEdit.putString("location", locationField.getText().toString());
                prefsEdit.apply();
                //Requesting SMS, Bluetooth and Bluetooth Admin Permissions
                if ((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)) {
                    // Only SEND_SMS and BLUETOOTH are checked. If either is missing, all three
                    // permissions are requested in one call with request code 0, and this class
                    // has no handler for the result.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.SEND_SMS, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
                            0);
                }
            }
        });
        builder.show();
        // Added on a fresh start only. A recreated activity gets its fragment back from
        // savedInstanceState.
        if (savedInstanceState == null) {
            Fragment initialFragment = new SubmitFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame, initialFragment);
            transaction.commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home icon to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }
}

/*
 * Edits five values kept in the "Prefs" preferences: mobile, server, note, admin password and
 * company. onViewCreated fills the fields from the stored values, wires the save button and then
 * asks for the admin password. The dialog's check reads prefs, so it must be shown only after
 * prefs is assigned, as onViewCreated does.
 */
package app.zalvaren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SettingsFragment extends Fragment {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    EditText mobileField, serverField, noteField, adminField, companyField;
    ImageView testImage;
    Button saveButton;

    /**
     * Not cancelable, so only the two buttons close it. Both a wrong entry and CANCEL call
     * finish() on getActivity().
     */
    private void askAdminPassword() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("PASSWORD");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Enter Admin Password");

        final EditText passwordInput = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        passwordInput.setLayoutParams(lp);
        alertDialog.setView(passwordInput);

        alertDialog.setPositiveButton("CONFIRM",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String ps = passwordInput.getText().toString();
                        // Compares the entry with the stored admin value or, if none is saved,
                        // with the same default the admin field shows. The match is exact and
                        // case-sensitive, with no trimming.
                        if (ps.equals(prefs.getString("admin", "1234"))) {
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getContext(), "Wrong Password!", Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    }
                });

        alertDialog.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Writes all five keys on every save, empty strings included, through the one editor created
     * in onViewCreated; apply() commits in the background. Example: saving with the admin field
     * cleared stores an empty password, and the password dialog then accepts only empty input.
     */
    private void savePreferences(String _mobile, String _server, String _note, String _admin, String _company) {
        prefsEditor.putString("mobile", _mobile);
        prefsEditor.putString("server", _server);
        prefsEditor.putString("note", _note);
        prefsEditor.putString("admin", _admin);
        prefsEditor.putString("company", _company);
        prefsEditor.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; view lookups and loading preferences wait for onViewCreated, when the
        // view exists.
        return inflater.inflate(R.layout.preference_custom_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Settings");
        mobileField = view.findViewById(R.id.edtMobile);
        companyField = view.findViewById(R.id.edtCompany);
        serverField = view.findViewById(R.id.edtServer);
        noteField = view.findViewById(R.id.edtNote);
        adminField = view.findViewById(R.id.edtAdmin);
        testImage = view.findViewById(R.id.test);
        saveButton = view.findViewById(R.id.btnSave);
        prefs = getContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // Kept in a field so that savePreferences reuses this one editor for every save.
        prefsEditor = prefs.edit();
        //******************************Setting Values******************************
        mobileField.setText(prefs.getString("mobile", ""));
        serverField.setText(prefs.getString("server", ""));
        companyField.setText(prefs.getString("company", ""));
        noteField.setText(prefs.getString("note", ""));
        // Shows the stored admin password in the field, or 1234 while none is saved, so saving
        // without editing it keeps it unchanged.
        adminField.setText(prefs.getString("admin", "1234"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads every field at click time and passes them in savePreferences's parameter
                // order: note before admin, company last.
                savePreferences(mobileField.getText().toString(), serverField.getText().toString(),
                        noteField.getText().toString(), adminField.getText().toString(), companyField.getText().toString());
                Toast.makeText(getContext(), "Saved Preferences", Toast.LENGTH_SHORT).show();
            }
        });
        //Getting Admin Password Initially
        askAdminPassword();
    }
}

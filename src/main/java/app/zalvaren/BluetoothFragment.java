/*
 * Lets the user pick a bonded Bluetooth device from a list and opens an RFCOMM connection to it on
 * a background thread. Pressing Detect asks to turn Bluetooth on if it is off, starts discovery
 * and fills the list with bonded device names. A receiver registered with the view appends nearby
 * unbonded devices to the same adapter. Tapping a name connects, publishes the socket's output
 * stream in PrinterOutput.outputStream and stores the device name under "device" in the "Prefs"
 * preferences.
 */
package app.zalvaren;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothFragment extends Fragment {
    BluetoothAdapter bluetoothAdapter;
    Button detectButton;
    private Set<BluetoothDevice> pairedDevices;
    ListView deviceList;
    private ArrayAdapter<String> deviceAdapter;
    /** Static, as the connection outlives this screen and the next connection closes it. */
    static BluetoothSocket socket;
    InputStream inputStream;

    /**
     * Only active while the view exists, because onViewCreated registers it and onDestroyView
     * unregisters it. It writes into deviceAdapter, which listPairedDevices creates, so found
     * devices join the same list as the bonded names.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionType = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(actionType)) {
                BluetoothDevice nearbyDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //Ignore Paired Devices
                if (nearbyDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Each entry is two lines, name then address. For these entries the click
                    // handler in listPairedDevices looks for a bonded device whose name equals the
                    // whole two-line text.
                    deviceAdapter.add(nearbyDevice.getName() + "\n" + nearbyDevice.getAddress());
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    // Start device discovery with the BluetoothAdapter - (Bluetooth-On)
    private void startDiscovery() {

        // When Bluetooth is off, the system enable prompt starts with request code 1 and discovery
        // waits for onActivityResult. Otherwise discovery starts at once and its results arrive
        // through discoveryReceiver.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, 1);
        } else {
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Builds a new adapter from the bonded set on every call, so nearby entries added earlier are
     * dropped. A tap is matched to a device by name, and the loop stops at the first match, so
     * with two bonded devices of the same name the first one the set yields is connected.
     */
    private void listPairedDevices() {

        pairedDevices = bluetoothAdapter.getBondedDevices();
        final ArrayList<String> names = new ArrayList<>();
        for (BluetoothDevice pairedDevice : pairedDevices) {
            names.add(pairedDevice.getName());
        }
        deviceAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {
                for (BluetoothDevice pairedDevice : pairedDevices) {
                    if (names.get(itemPosition).equals(pairedDevice.getName())) {
                        //Connects to that particular printer, and saves its name once connected
                        connectDevice(pairedDevice);
                        break;
                    }
                }
            }
        });
    }

    private void connectDevice(final BluetoothDevice device) {
        // Fixed service UUID for the RFCOMM socket; connect() succeeds only if the device offers a
        // service record with it.
        final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        // Taken on the UI thread before the worker starts, because getContext() returns null once
        // the fragment detaches, and the thread may still be running then.
        final Context context = getContext().getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // connect() blocks until the link is up or fails, so it runs off the UI thread, and the
        // outcome is shown back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as the success message; the catch block replaces it, so the toast reports
                // how connect() ended.
                String result = "Connected To " + device.getName();
                try {
                    // The previous printer's socket is closed first, so that it frees the channel.
                    if (socket != null) {
                        socket.close();
                    }
                    // Stored in the static field before connect(), so that on failure the catch
                    // block can close this new socket.
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                    socket.connect();
                    // Published in a static field for printing code.
                    PrinterOutput.outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    //Saves the Printers name
                    SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                    // Reached only after connect() and both stream calls succeed; apply() writes
                    // in the background.
                    prefs.edit().putString("device", device.getName()).apply();
                } catch (IOException printerException) {
                    printerException.printStackTrace();
                    // The failed socket is released, and no stream is left for printing.
                    PrinterOutput.outputStream = null;
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                    result = "Could Not Connect To " + device.getName();
                }
                final String message = result;
                // A toast must be shown on the main thread, so the message is posted to a Handler
                // on the main looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_bluetooth_list, container, false);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        detectButton = rootView.findViewById(R.id.btnDetect);
        detectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscovery();
                // Runs right after the enable request without waiting for it. While Bluetooth is
                // off the bonded set is empty, so the list stays blank until onActivityResult.
                listPairedDevices();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 1, a refusal included, starts discovery and rebuilds the
        // list.
        if (requestCode == 1) {
            bluetoothAdapter.startDiscovery();
            listPairedDevices();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deviceList = view.findViewById(R.id.list);
        // Paired with the unregister call in onDestroyView. The receiver must be registered once
        // per view, because unregistering one that is not registered throws
        // IllegalArgumentException.
        getContext().registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(discoveryReceiver);
    }
}

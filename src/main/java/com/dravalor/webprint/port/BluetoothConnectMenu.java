/*
 * Shows the paired Bluetooth devices, a printer address field and spinners for paper width and
 * resolution, then writes the chosen values as text files in a temp folder on external storage.
 * Tapping a device copies its address into the field. The save button writes the files and
 * finishes with RESULT_OK only when every write succeeded; otherwise a toast is shown and the
 * screen stays open.
 */
package com.dravalor.webprint.port;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dravalor.webprint.pintent.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The printer settings: a paired Bluetooth printer or a Wi-Fi printer's IP, the paper width and
 * the resolution, saved to the files WebPrintActivity reads.
 */
public class BluetoothConnectMenu extends Activity {

    private static final String TAG = "BluetoothConnectMenu";

    private EditText addressField;
    private Spinner widthSpinner;
    private Spinner dpiSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_connect_menu);

        addressField = findViewById(R.id.printerAddress);
        widthSpinner = findViewById(R.id.widthSpinner);
        dpiSpinner = findViewById(R.id.dpiSpinner);
        // 576 dots, HDPI: what WebPrint uses before anything is saved.
        widthSpinner.setSelection(1);
        dpiSpinner.setSelection(1);

        // Picking a paired printer puts its address in the field.
        final List<String> addresses = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        // getDefaultAdapter returns null on a device without Bluetooth; the list is then empty,
        // but an address can still be typed.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // addresses and labels are filled in the same order, so a clicked row's position
            // indexes its address.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addresses.add(device.getAddress());
                labels.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView deviceList = findViewById(R.id.deviceList);
        deviceList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addressField.setText(addresses.get(position));
            }
        });

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveSettings()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Writes each setting as plain text with no newline. An empty field saves no address. When a
     * setting cannot be written it tells the user and returns false.
     */
    private boolean saveSettings() {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "//temp";
        // If the folder still does not exist, the FileWriter below throws an IOException and the
        // save is reported as failed.
        new File(dir).mkdirs();
        try {
            String address = addressField.getText().toString().trim();
            // A blank field leaves any earlier BTWebPrinter file as it was.
            if (address.length() > 0) {
                writeSetting(dir + "//BTWebPrinter", address);
            }
            // Width is saved as the spinner's item text, but resolution as its position index, so
            // the second entry is saved as "1".
            writeSetting(dir + "//ConfigWebWidth", (String)widthSpinner.getSelectedItem());
            writeSetting(dir + "//ConfigWebDpi", String.valueOf(dpiSpinner.getSelectedItemPosition()));
        } catch (IOException e) {
            Log.e(TAG, "Settings not saved", e);
            Toast.makeText(this, R.string.settings_not_saved, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void writeSetting(String fileName, String value) throws IOException {
        FileWriter writer = new FileWriter(fileName);
        try {
            writer.write(value);
        } finally {
            // Closing in finally releases the file even when write throws; the exception still
            // reaches saveSettings.
            writer.close();
        }
    }
}

package com.dravalor.webprint.pintent;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dravalor.jpos.printer.ESCPOSPrinter;
import com.dravalor.port.android.BluetoothPort;
import com.dravalor.port.android.WiFiPortConnection;

import java.io.IOException;

/**
 * An activity that prints: its tasks connect to the printer, hand it to printMethods, and close
 * once everything is written. The user hears of it only when printing failed.
 */
public abstract class CommonPrintActivity extends Activity {

    private static final String TAG = "CommonPrint";
    private static final int WIFI_PORT = 9100;

    /**
     * Queues what is to be printed on the printer.
     */
    protected abstract void printMethods(String data, ESCPOSPrinter printer) throws IOException;

    /**
     * execute(address, data): prints data on the printer at address. The result is null, or what
     * went wrong.
     */
    private abstract class PrintTask extends AsyncTask<String, Void, String> {

        protected abstract ESCPOSPrinter open(String address) throws IOException;

        protected abstract void close() throws IOException;

        @Override
        protected String doInBackground(String... params) {
            try {
                ESCPOSPrinter printer = open(params[0]);
                try {
                    printMethods(params[1], printer);
                } finally {
                    close();
                }
                return null;
            } catch (Exception e) {
                Log.e(TAG, "Printing failed", e);
                return String.valueOf(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String failure) {
            if (failure != null) {
                Toast.makeText(CommonPrintActivity.this, getString(R.string.print_failed, failure),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public class WiFiTask extends PrintTask {
        private WiFiPortConnection connection;

        @Override
        protected ESCPOSPrinter open(String address) throws IOException {
            connection = new WiFiPortConnection(address, WIFI_PORT);
            return new ESCPOSPrinter(connection);
        }

        @Override
        protected void close() throws IOException {
            connection.close();
        }
    }

    public class BluetoothTask extends PrintTask {
        private final BluetoothPort port = new BluetoothPort();

        @Override
        protected ESCPOSPrinter open(String address) throws IOException {
            port.connect(address);
            return new ESCPOSPrinter();
        }

        @Override
        protected void close() throws IOException {
            port.disconnect();
        }
    }
}

/*
 * Runs an ePOS2 Discovery search, lists each device it reports by name and target, and returns the
 * one the user taps to the caller. onCreate asks for the runtime permissions this Android version
 * needs, builds the list, then starts the search. The discovery listener appends rows on the UI
 * thread to mPrinterList, which backs the adapter. A row tap, the Back image, the back key and
 * onDestroy all call stopDiscovery, and Restart clears the list and starts a new search.
 */
package com.zalvaren.inventoryfree;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BluetoothDiscovery extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Header images sharing HeaderClick. They are looked up in findViews, which must run before
     * setListeners.
     */
    private ImageView Back, Restart;
    /**
     * Request code that ties onRequestPermissionsResult to this activity's own requests; results
     * with other codes are ignored.
     */
    private static final int REQUEST_PERMISSION = 100;

    private Context mContext = null;
    /**
     * Each row map holds "PrinterName" and "Target", which the adapter binds and onItemClick reads
     * back. The list is created in findViews, so startDiscovery and the listener rely on findViews
     * having run.
     */
    private ArrayList<HashMap<String, String>> mPrinterList = null;
    private SimpleAdapter mPrinterListAdapter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetoothdiscovery);

        // The request only shows a prompt. Discovery below starts in the same call, without
        // waiting for the user's answer.
        requestRuntimePermission();

        // Must be set before startDiscovery, which passes it to Discovery.start.
        mContext = this;

        findViews();
        setListeners();

        // startDiscovery already catches failures of Discovery.start, so this catch only sees
        // exceptions from the list reset or the filter setup.
        try {
            startDiscovery();
        }
        catch (Exception e) {
            Toast.makeText(BluetoothDiscovery.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void findViews() {
        Back  = (ImageView) findViewById(R.id.Back);
        Restart  = (ImageView) findViewById(R.id.Restart);

        mPrinterList = new ArrayList<HashMap<String, String>>();
        mPrinterListAdapter = new SimpleAdapter(
                this,
                mPrinterList,
                R.layout.list_at,
                new String[]{"PrinterName", "Target"},
                new int[]{R.id.PrinterName, R.id.Target}
        );
        ListView listView = (ListView) findViewById(R.id.lstReceiveData);
        listView.setAdapter(mPrinterListAdapter);
        listView.setOnItemClickListener(this);
    }

    private void setListeners() {
        // Restart gets the same listener: onClick stops the running search and starts a new one.
        Back.setOnClickListener(HeaderClick);
        Restart.setOnClickListener(HeaderClick);
    }

    private View.OnClickListener HeaderClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Back stops the search before finishing; onDestroy will then call stopDiscovery a
            // second time.
            if (v.getId() == R.id.Back) {
                stopDiscovery();
                finish();
            } else if (v.getId() == R.id.Restart) {
                stopDiscovery();
                startDiscovery();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The result intent carries the tapped row's values under "Bluetooth_PrinterName" and
        // "Bluetooth_Target", the keys the caller must read.
        Intent intent = new Intent();

        // 印表機名稱 / target
        HashMap<String, String> printer = mPrinterList.get(position);
        intent.putExtra("Bluetooth_PrinterName", printer.get("PrinterName"));
        intent.putExtra("Bluetooth_Target", printer.get("Target"));

        // Return the selected printer to the caller with RESULT_OK
        setResult(RESULT_OK, intent);
        stopDiscovery();
        finish();
    }

    private void startDiscovery() {
        // Clearing and notifying first means a restart shows no rows left from the previous
        // search.
        mPrinterList.clear();
        mPrinterListAdapter.notifyDataSetChanged();
        // The filter values are fixed here; none come from the user or the caller.
        FilterOption discfilter = new FilterOption();
        discfilter.setPortType(0);
        discfilter.setBroadcast("255.255.255.255");
        discfilter.setDeviceModel(0);
        discfilter.setEpsonFilter(0);
        discfilter.setDeviceType(0);
        try {
            // Found devices arrive later through mDiscoveryListener. If the start fails, a toast
            // is shown and the list stays empty.
            Discovery.start(mContext, discfilter, mDiscoveryListener);
        } catch (Exception e) {
            Toast.makeText(BluetoothDiscovery.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {
            // runOnUiThread makes the change on the UI thread, where the ListView reads
            // mPrinterList and where the adapter is notified.
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    HashMap<String, String> item = new HashMap<String, String>();
                    // add the discovered printer name and target to the list
                    item.put("PrinterName", deviceInfo.getDeviceName());
                    item.put("Target", deviceInfo.getTarget());
                    // No check for an existing entry is made, so a device reported twice is listed
                    // twice.
                    mPrinterList.add(item);
                    mPrinterListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Stop failures other than ERR_PROCESSING are shown to the user; ERR_PROCESSING is ignored.
     */
    private void stopDiscovery() {
        try {
            Discovery.stop();
        } catch (Epos2Exception e) {
            // ERR_PROCESSING: discovery still processing / not running, ignored
            if (e.getErrorStatus() != Epos2Exception.ERR_PROCESSING) {
                Toast.makeText(BluetoothDiscovery.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Chooses permissions by API level: none below M, BLUETOOTH_SCAN and BLUETOOTH_CONNECT from S,
     * ACCESS_FINE_LOCATION on Q and R, and ACCESS_COARSE_LOCATION from M to P. Only the denied
     * ones are asked for, in one request. For example, on API 30 with fine location already
     * granted, nothing is requested.
     */
    private void requestRuntimePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        List<String> reqPermissions = new ArrayList<>();

        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {

            int chkScanPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            int chkConnectPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);

            if (chkScanPermission ==  PackageManager.PERMISSION_DENIED) {
                reqPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (chkConnectPermission ==  PackageManager.PERMISSION_DENIED) {
                reqPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }

        } else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {

            int chkLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            if (chkLocationPermission ==  PackageManager.PERMISSION_DENIED) {
                reqPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {

            int chkLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (chkLocationPermission ==  PackageManager.PERMISSION_DENIED) {
                reqPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }

        if (!reqPermissions.isEmpty()) {
            String[] array = reqPermissions.toArray(new String[reqPermissions.size()]);
            ActivityCompat.requestPermissions(this, array, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode != REQUEST_PERMISSION) {
            return;
        }

        if (0 == grantResults.length) {
            return;
        }

        List<String> reqPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            // A permission that can no longer be prompted is answered as denied at once, so it is
            // not asked again.
            if (!shouldShowRequestPermissionRationale(permissions[i])) {
                continue;
            }
            // These API-level branches mirror requestRuntimePermission, so only permissions that
            // method could have asked for are retried.
            if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                if (permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN)
                        && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    reqPermissions.add(permissions[i]);
                }
                if (permissions[i].equals(Manifest.permission.BLUETOOTH_CONNECT)
                        && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    reqPermissions.add(permissions[i]);
                }
            } else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    reqPermissions.add(permissions[i]);
                }
            } else {
                if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                        && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    reqPermissions.add(permissions[i]);
                }
            }
        }
        if (!reqPermissions.isEmpty()) {
            String[] array = reqPermissions.toArray(new String[reqPermissions.size()]);
            // Denied permissions that can still be prompted are requested again at once.
            ActivityCompat.requestPermissions(this, array, REQUEST_PERMISSION);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopDiscovery();
            finish();
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // This also runs after Back, a row tap or the back key has already stopped the search, so
        // stop can run twice. Its failures go through the same ERR_PROCESSING filter.
        stopDiscovery();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

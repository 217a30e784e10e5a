/*
 * Provides a settings screen for the export formats and the Bluetooth printer. Values are read
 * from the "Preference" SharedPreferences store, shown in checkboxes and text fields, and saved
 * again as soon as a box is tapped. onCreate calls Load_Setting before findViews and setListeners,
 * so the fields already hold stored values when the widgets are filled in. A single click listener
 * dispatches on view id. The three free-text fields are saved only when the user leaves through
 * the back arrow or the Back key. Picking a printer starts BluetoothDiscovery for a result, and
 * onActivityResult stores the name and target it returns.
 */
package com.zalvaren.inventoryfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class Setting extends Activity{
	
	private ImageView Back;
	/**
	 * The four Text_Format boxes act as one radio group, and so do the four CSV_Format boxes: the
	 * click handler ticks the tapped box and unticks the other three.
	 */
	private CheckBox Text_NoHeader,Text_NoTotal,Text_Format1,Text_Format2,Text_Format3,Text_Format4;
	private CheckBox CSV_Format1,CSV_Format2,CSV_Format3,CSV_Format4;
	private TextView Excel_Path;
	private CheckBox Excel_NoHeader;
	private EditText Excel_NoText,Excel_UnitText;
	private CheckBox Excel_NoFooter;
	private CheckBox Bluetooth_Discovery;
	private TextView Bluetooth_PrinterName,Bluetooth_Target;
	private EditText Bluetooth_INCName;

	/**
	 * These fields are filled by Load_Setting and read by onCreate to set the initial widget
	 * states. The Format strings hold one of the separators ",", "*", "^" or ";".
	 */
	private boolean Setting_Text_NoHeader,Setting_Text_NoTotal;
	private String Setting_Text_Format,Setting_CSV_Format;
	private boolean Setting_Excel_NoHeader;
	private String Setting_Excel_NoText,Setting_Excel_UnitText;
	private boolean Setting_Excel_NoFooter;
	/**
	 * An empty Setting_Bluetooth_Target means no printer is chosen. onCreate and onActivityResult
	 * derive the Bluetooth_Discovery tick from it.
	 */
	private String Setting_Bluetooth_PrinterName,Setting_Bluetooth_Target,Setting_Bluetooth_INCName;
	/**
	 * findViews compares this value with "Yes" to decide whether an ad is loaded or the ad view is
	 * hidden.
	 */
	private String TrialVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// The order of these calls matters. The code below reads the fields that Load_Setting
		// fills, and setListeners attaches listeners to the widget fields that findViews assigns.
		Load_Setting();
		findViews();
		setListeners(); 
		
		// When Text_NoHeader is on, Text_NoTotal starts disabled, which matches the click
		// handler's Text_NoHeader branch.
		if (Setting_Text_NoHeader){
			Text_NoHeader.setChecked(true);
			Text_NoTotal.setEnabled(false);
		}
		if (Setting_Text_NoTotal){
			Text_NoTotal.setChecked(true);
		}
		// A stored separator outside the four cases matches no branch, so all four boxes are left
		// unticked.
		switch (Setting_Text_Format){
			case ",":
				Text_Format1.setChecked(true);
				break;
			case "*":
				Text_Format2.setChecked(true);
				break;
			case "^":
				Text_Format3.setChecked(true);
				break;
			case ";":
				Text_Format4.setChecked(true);
				break;
		}
		switch (Setting_CSV_Format){
			case ",":
				CSV_Format1.setChecked(true);
				break;
			case "*":
				CSV_Format2.setChecked(true);
				break;
			case "^":
				CSV_Format3.setChecked(true);
				break;
			case ";":
				CSV_Format4.setChecked(true);
				break;
		}
		// The path is only a display string. For example, "/storage/emulated/0/Download/" plus the
		// export folder name has its "storage/emulated/0" part replaced by the localized
		// internal-storage label.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String OutputPath = Environment.getExternalStorageDirectory() + "/Download/" +getString(R.string.Export_Path);
			OutputPath=OutputPath.replace("storage/emulated/0", getString(R.string.Export_Path_InternalStorage));
			OutputPath=OutputPath.replace("mnt/sdcard", getString(R.string.Export_Path_SDCard));
			Excel_Path.setText(OutputPath);
		}else {
			// Without mounted external storage, a message takes the place of the path.
			Excel_Path.setText(getString(R.string.Msg_NoSDCard));
		}
		// Turning the header off disables both header text fields, in the same way as the
		// Excel_NoHeader click branch.
		if (Setting_Excel_NoHeader){
			Excel_NoHeader.setChecked(true);
			Excel_NoText.setEnabled(false);
			Excel_UnitText.setEnabled(false);
		}
		Excel_NoText.setText (Setting_Excel_NoText);
		Excel_UnitText.setText (Setting_Excel_UnitText);
		if (Setting_Excel_NoFooter){
			Excel_NoFooter.setChecked(true);
		}
		Bluetooth_INCName.setText(Setting_Bluetooth_INCName);
		Bluetooth_PrinterName.setText(getString(R.string.Bluetooth_PrinterName_L) + Setting_Bluetooth_PrinterName);
		Bluetooth_Target.setText(getString(R.string.Bluetooth_Target_L) + Setting_Bluetooth_Target);
		// The discovery box starts ticked exactly when a printer target is stored.
		if (Setting_Bluetooth_Target.equals("")){
			Bluetooth_Discovery.setChecked(false);
		}else{
			Bluetooth_Discovery.setChecked(true);
		}
	}

	/**
	 * Handles the return from BluetoothDiscovery, which was started with request code 0;
	 * requestCode itself is not checked. A new printer is stored only when data is non-null, the
	 * result is RESULT_OK and a Bluetooth_Target extra is present.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data!=null){
			if (resultCode == RESULT_OK) {
				String PrinterName = data.getStringExtra("Bluetooth_PrinterName");
				String Target = data.getStringExtra("Bluetooth_Target");
				
				if (Target != null){
					Setting_Bluetooth_PrinterName = PrinterName;
					Setting_Bluetooth_Target = Target;
					Save_Setting("Bluetooth_PrinterName",Setting_Bluetooth_PrinterName);
					Save_Setting("Bluetooth_Target",Setting_Bluetooth_Target);
					Bluetooth_PrinterName.setText(getString(R.string.Bluetooth_PrinterName_L) + Setting_Bluetooth_PrinterName);
					Bluetooth_Target.setText(getString(R.string.Bluetooth_Target_L) + Setting_Bluetooth_Target);
				}
			}
		}
		// This runs on every return, including a cancel. The click had ticked the box before
		// launching discovery, so a cancel with no previously stored target unticks it again here.
		if (Setting_Bluetooth_Target.equals("")){
			Bluetooth_Discovery.setChecked(false);
		}else{
			Bluetooth_Discovery.setChecked(true);
		}
	}
	
	/**
	 * Every widget registered in setListeners shares this listener. A CheckBox has already toggled
	 * when onClick runs, so isChecked() reports the new state.
	 */
	private View.OnClickListener HeaderClick = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.Back:
				// The text fields have no listener of their own, so their trimmed contents are
				// captured and saved here, on leaving.
				Setting_Excel_NoText = Excel_NoText.getText().toString().trim();
				Setting_Excel_UnitText = Excel_UnitText.getText().toString().trim();
				Setting_Bluetooth_INCName = Bluetooth_INCName.getText().toString().trim();

				Save_Setting("Excel_NoText",Setting_Excel_NoText);
				Save_Setting("Excel_UnitText",Setting_Excel_UnitText);
				Save_Setting("Bluetooth_INCName",Setting_Bluetooth_INCName);

				// The user leaves by starting MainActivity and finishing this screen, not by a
				// plain finish. The Back key path in onKeyDown does the same.
				Intent intent = new Intent();
				intent.setClass(Setting.this, MainActivity.class);
				startActivity(intent);
				Setting.this.finish();
				break;
			case R.id.Text_NoHeader:
				// Save_Setting turns "Yes" into a stored true and "" into false, so the field and
				// the preference stay in step.
				if (Text_NoHeader.isChecked()){
					Setting_Text_NoHeader = true;
					Save_Setting("Text_NoHeader","Yes");
					Text_NoTotal.setEnabled(false);
				}else{
					Setting_Text_NoHeader = false;
					Save_Setting("Text_NoHeader","");
					Text_NoTotal.setEnabled(true);
				}
				break;
			case R.id.Text_NoTotal:
				if (Text_NoTotal.isChecked()){
					Setting_Text_NoTotal = true;
					Save_Setting("Text_NoTotal","Yes");
				}else{
					Setting_Text_NoTotal = false;
					Save_Setting("Text_NoTotal","");
				}
				break;
			// The tapped box is explicitly ticked again, because tapping a box that is already
			// ticked would otherwise untick it and leave no separator selected.
			case R.id.Text_Format1:
				Text_Format1.setChecked(true);
				Text_Format2.setChecked(false);
				Text_Format3.setChecked(false);
				Text_Format4.setChecked(false);
				Save_Setting("Text_Format",",");
				break;
			case R.id.Text_Format2:
				Text_Format1.setChecked(false);
				Text_Format2.setChecked(true);
				Text_Format3.setChecked(false);
				Text_Format4.setChecked(false);
				Save_Setting("Text_Format","*");
				break;
			case R.id.Text_Format3:
				Text_Format1.setChecked(false);
				Text_Format2.setChecked(false);
				Text_Format3.setChecked(true);
				Text_Format4.setChecked(false);
				Save_Setting("Text_Format","^");
				break;
			case R.id.Text_Format4:
				Text_Format1.setChecked(false);
				Text_Format2.setChecked(false);
				Text_Format3.setChecked(false);
				Text_Format4.setChecked(true);
				Save_Setting("Text_Format",";");
				break;
			case R.id.CSV_Format1:
				CSV_Format1.setChecked(true);
				CSV_Format2.setChecked(false);
				CSV_Format3.setChecked(false);
				CSV_Format4.setChecked(false);
				Save_Setting("CSV_Format",",");
				break;
			case R.id.CSV_Format2:
				CSV_Format1.setChecked(false);
				CSV_Format2.setChecked(true);
				CSV_Format3.setChecked(false);
				CSV_Format4.setChecked(false);
				Save_Setting("CSV_Format","*");
				break;
			case R.id.CSV_Format3:
				CSV_Format1.setChecked(false);
				CSV_Format2.setChecked(false);
				CSV_Format3.setChecked(true);
				CSV_Format4.setChecked(false);
				Save_Setting("CSV_Format","^");
				break;
			case R.id.CSV_Format4:
				CSV_Format1.setChecked(false);
				CSV_Format2.setChecked(false);
				CSV_Format3.setChecked(false);
				CSV_Format4.setChecked(true);
				Save_Setting("CSV_Format",";");
				break;
			case R.id.Excel_NoHeader:
				if (Excel_NoHeader.isChecked()){
					Setting_Excel_NoHeader = true;
					Save_Setting("Excel_NoHeader","Yes");
					Excel_NoText.setEnabled(false);
					Excel_UnitText.setEnabled(false);
				}else{
					Setting_Excel_NoHeader = false;
					Save_Setting("Excel_NoHeader","");
					Excel_NoText.setEnabled(true);
					Excel_UnitText.setEnabled(true);
				}
				break;
			case R.id.Excel_NoFooter:
				if (Excel_NoFooter.isChecked()){
					Setting_Excel_NoFooter = true;
					Save_Setting("Excel_NoFooter","Yes");
				}else{
					Setting_Excel_NoFooter = false;
					Save_Setting("Excel_NoFooter","");
				}
				break;
			// Before asking for the next permission, the click requests the missing one, unticks
			// the box and returns. The user has to tap again after granting it. BLUETOOTH_SCAN, which
			// exists from Android 12 on, is checked first, then ACCESS_FINE_LOCATION, so at most one
			// request is made per tap.
			case R.id.Bluetooth_Discovery:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN}, 100);
						Bluetooth_Discovery.setChecked(false);
						return;
					} else if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 100);
						Bluetooth_Discovery.setChecked(false);
						return;
					}
				}
				// This is reached only once the needed permissions are granted. A ticked box opens
				// device discovery, and an unticked box clears the stored printer.
				if (Bluetooth_Discovery.isChecked()){
					Intent BluetoothDiscovery = new Intent(Setting.this, BluetoothDiscovery.class);
					startActivityForResult(BluetoothDiscovery, 0);
				}else{
					// Clearing to "" rather than null keeps the later equals("") checks on
					// Setting_Bluetooth_Target from failing.
					Setting_Bluetooth_PrinterName = "";
					Setting_Bluetooth_Target = "";
					Save_Setting("Bluetooth_PrinterName",Setting_Bluetooth_PrinterName);
					Save_Setting("Bluetooth_Target",Setting_Bluetooth_Target);
					Bluetooth_PrinterName.setText(getString(R.string.Bluetooth_PrinterName_L) + Setting_Bluetooth_PrinterName);
					Bluetooth_Target.setText(getString(R.string.Bluetooth_Target_L) + Setting_Bluetooth_Target);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Initializes Mobile Ads with the app id string and shows a banner only when trial_version is
	 * "Yes". It then binds every widget field that onCreate and the click handler use.
	 */
	private void findViews(){
		TrialVersion = getString(R.string.trial_version);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		MobileAds.initialize(this, getString(R.string.admob_app_id));
		if (TrialVersion.equals("Yes")) {		
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}else{
			mAdView.setVisibility(AdView.GONE);
		}
		Back = (ImageView) findViewById(R.id.Back);
		Text_NoHeader = (CheckBox) findViewById(R.id.Text_NoHeader);
		Text_NoTotal = (CheckBox) findViewById(R.id.Text_NoTotal);
		Text_Format1 = (CheckBox) findViewById(R.id.Text_Format1);
		Text_Format2 = (CheckBox) findViewById(R.id.Text_Format2);
		Text_Format3 = (CheckBox) findViewById(R.id.Text_Format3);
		Text_Format4 = (CheckBox) findViewById(R.id.Text_Format4);
		CSV_Format1 = (CheckBox) findViewById(R.id.CSV_Format1);
		CSV_Format2 = (CheckBox) findViewById(R.id.CSV_Format2);
		CSV_Format3 = (CheckBox) findViewById(R.id.CSV_Format3);
		CSV_Format4 = (CheckBox) findViewById(R.id.CSV_Format4);
		Excel_Path = (TextView) findViewById(R.id.Excel_Path);
		Excel_NoHeader = (CheckBox) findViewById(R.id.Excel_NoHeader);
		Excel_NoText = (EditText) findViewById(R.id.Excel_NoText);
		Excel_UnitText = (EditText) findViewById(R.id.Excel_UnitText);
		Excel_NoFooter = (CheckBox) findViewById(R.id.Excel_NoFooter);
		Bluetooth_Discovery = (CheckBox) findViewById(R.id.Bluetooth_Discovery);
		Bluetooth_PrinterName = (TextView) findViewById(R.id.Bluetooth_PrinterName);
		Bluetooth_Target = (TextView) findViewById(R.id.Bluetooth_Target);
		Bluetooth_INCName = (EditText) findViewById(R.id.Bluetooth_INCName);
	}
	/**
	 * Only the back arrow and the checkboxes get HeaderClick. The EditTexts and Excel_Path have no
	 * listener; their values are read when the screen is left.
	 */
	private void setListeners(){
		Back.setOnClickListener(HeaderClick);
		Text_NoHeader.setOnClickListener(HeaderClick);
		Text_NoTotal.setOnClickListener(HeaderClick);
		Text_Format1.setOnClickListener(HeaderClick);
		Text_Format2.setOnClickListener(HeaderClick);
		Text_Format3.setOnClickListener(HeaderClick);
		Text_Format4.setOnClickListener(HeaderClick);
		CSV_Format1.setOnClickListener(HeaderClick);
		CSV_Format2.setOnClickListener(HeaderClick);
		CSV_Format3.setOnClickListener(HeaderClick);
		CSV_Format4.setOnClickListener(HeaderClick);
		Excel_NoHeader.setOnClickListener(HeaderClick);
		Excel_NoFooter.setOnClickListener(HeaderClick);
		Bluetooth_Discovery.setOnClickListener(HeaderClick);
	}
	/**
	 * Reads every key with its default: false for the flags, "," for both separators and "" for
	 * the strings. If an exception occurs, its text is shown in a toast, and any field not yet
	 * assigned keeps its Java default of false or null.
	 */
	private void Load_Setting(){
		try {
			SharedPreferences pref = getSharedPreferences("Preference",Context.MODE_PRIVATE);
			Setting_Text_NoHeader = pref.getBoolean("Text_NoHeader", false);
			Setting_Text_NoTotal = pref.getBoolean("Text_NoTotal", false);
			Setting_Text_Format = pref.getString("Text_Format", ",");
			Setting_CSV_Format = pref.getString("CSV_Format", ",");
			Setting_Excel_NoHeader = pref.getBoolean("Excel_NoHeader", false);
			Setting_Excel_NoText = pref.getString("Excel_NoText", "");
			Setting_Excel_UnitText = pref.getString("Excel_UnitText", "");
			Setting_Excel_NoFooter = pref.getBoolean("Excel_NoFooter", false);
			Setting_Bluetooth_PrinterName = pref.getString("Bluetooth_PrinterName", "");
			Setting_Bluetooth_Target = pref.getString("Bluetooth_Target", "");
			Setting_Bluetooth_INCName = pref.getString("Bluetooth_INCName", "");
		} catch (Exception e) {
			Toast.makeText(Setting.this,e.toString(),Toast.LENGTH_LONG).show();
		} 
	}
	/**
	 * Four keys are stored as booleans, and every other key is stored as a string. The boolean is
	 * true only when content is exactly "Yes", so passing "" stores false. This split must match
	 * the getBoolean and getString calls in Load_Setting, or loading fails for that key. commit()
	 * writes to storage synchronously before it returns.
	 */
	private void Save_Setting(String item,String content){
		try {
			switch (item){
			case "Text_NoHeader":
			case "Text_NoTotal":
			case "Excel_NoHeader":
			case "Excel_NoFooter":
				getSharedPreferences("Preference",Context.MODE_PRIVATE).edit().putBoolean(item, content.equals("Yes")).commit();
				break;
			default:
				getSharedPreferences("Preference",Context.MODE_PRIVATE).edit().putString(item, content).commit();
				break;
			}
		} catch (Exception e) {
			Toast.makeText(Setting.this,e.toString(),Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The Back key gets the same save-and-return-to-MainActivity sequence as the back arrow. The
	 * method returns false for every key and never calls the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Setting_Excel_NoText = Excel_NoText.getText().toString().trim();
			Setting_Excel_UnitText = Excel_UnitText.getText().toString().trim();
			Setting_Bluetooth_INCName = Bluetooth_INCName.getText().toString().trim();
			Save_Setting("Excel_NoText",Setting_Excel_NoText);
			Save_Setting("Excel_UnitText",Setting_Excel_UnitText);
			Save_Setting("Bluetooth_INCName",Setting_Bluetooth_INCName);
			Intent intent = new Intent();
			intent.setClass(Setting.this, MainActivity.class);
			startActivity(intent);
			Setting.this.finish();
		}
		return false;
	}
	/**
	 * Adds nothing to the superclass handling of configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}

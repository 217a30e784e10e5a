/*
 * Runs one inventory-count screen: codes typed or scanned into Input_No are merged into CargoList
 * as "No^Unit" strings, oldest first, and Layout_DataList redraws them newest first with a running
 * unit total. onCreate fills the list from the command's own SQLite table, then lets a matching
 * draft in the "Work" preferences replace it, and each redraw that completes writes the list back
 * to that draft. Edits go through Layout_Dialog, whose button callbacks read the shared Temp_Site
 * and Temp_BoxEdit1 fields and set Amd_YN. Saving writes a summary row to data_list, rebuilds the
 * command's table, clears the draft and returns to MainActivity.
 */
package com.zalvaren.inventoryfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Work extends Activity{
	/**
	 * Read from a string resource in findViews; "Yes" makes it request an ad, and any other value
	 * hides the ad view.
	 */
	private String TrialVersion; 

	/**
	 * Amd_YN marks unsaved edits and decides the save icon and whether Save and Exit act at once
	 * or ask first; ShowAll_YN lifts the ten-row display limit and is set back to false by most
	 * edits so the list collapses again.
	 */
	private boolean Amd_YN, ShowAll_YN;
	private String Preference_Title, Preference_CargoList;
	/**
	 * Temp_Site is the CargoList index the open dialog acts on; Total_Size and Total_Unit are
	 * refreshed by Layout_DataList and handed to data_list when saving, so they reflect the last
	 * redraw.
	 */
	private int Temp_Site, Total_Size, Total_Unit;
	private int Drawable_Save, Drawable_Save_Gray, Color_Gray, Color_TextColor_Gray; 
	private int Size_horizontal_margin, Size_vertical_margin;
	/**
	 * Both come from the starting intent; an empty Command_Index means a command not stored yet,
	 * and a non-empty one is also the name of its SQLite table.
	 */
	private String Command_Index, Command_Name;
	
	private LinearLayout DataList;
	private TextView Main_Title, TotalUnit;
	private EditText Input_No, Input_Unit;
	private CheckBox  Input_Unit_Only1;
	/**
	 * Each entry is "No^Unit"; new and merged entries are appended, so the last entry is the most
	 * recent and is drawn at the top of DataList.
	 */
	ArrayList<String> CargoList = new ArrayList<String>();
	/**
	 * Holds the input box of the latest dialog so the OK callbacks, which run later, can read what
	 * was typed.
	 */
	private EditText Temp_BoxEdit1;
	private ImageView Back, Save, Scan, Less, Less2, Add;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.work);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//螢幕恆亮
		// Order matters: findViews reads the extras that Load_Command and the preference load use,
		// and the preference load runs after the database load so a saved draft replaces the
		// stored rows before the first redraw.
		findViews();
		setListeners();
		Load_Command();
		LoadSave_Preference("Load" , "");
		Layout_DataList();
		// A command with no name and no items opens the title dialog straight away.
		if( Command_Name.equals("") && CargoList.size() == 0 )Layout_Dialog("Title",0);
	}
	
	private void findViews() {
    	//檢查版本(免費版本會出現廣告)
    	TrialVersion = getString(R.string.trial_version);   	
		final AdView adView = (AdView) findViewById(R.id.adView); 		
		// Mobile Ads
		MobileAds.initialize(this, getString(R.string.admob_app_id)); // admob
		if ( TrialVersion.equals("Yes") ) {//試用版
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);				
		}
		else{ adView.setVisibility(View.GONE);}		
		
		//將變數初始化
		Amd_YN = false;ShowAll_YN = false;
		// getExtras() is used directly, so the starting intent must carry extras with both keys.
		Intent in = this.getIntent();
		Bundle extras = in.getExtras();
		Command_Index = extras.getString("Index");
		Command_Name = extras.getString("Name");		
		// Drawable ids looked up by name; the save icon is switched between these two to show
		// whether there is anything to save.
		Drawable_Save = this.getResources().getIdentifier("com.zalvaren.inventoryfree:drawable/save", null, null);
		Drawable_Save_Gray = this.getResources().getIdentifier("com.zalvaren.inventoryfree:drawable/save_gray", null, null);
		Color_Gray = this.getResources().getColor(R.color.Gray);
		Color_TextColor_Gray = this.getResources().getColor(R.color.TextColor_Gray);
		Size_horizontal_margin = this.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
		Size_vertical_margin = this.getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
		
		Back = (ImageView) findViewById(R.id.Back);
		Save = (ImageView) findViewById(R.id.Save);
		Main_Title = (TextView) findViewById(R.id.Main_Title);
		Input_Unit_Only1 = (CheckBox) findViewById(R.id.Input_Unit_Only1);
		Input_No = (EditText) findViewById(R.id.Input_No);
		Input_Unit = (EditText) findViewById(R.id.Input_Unit);
		DataList = (LinearLayout) findViewById(R.id.DataList);
		Scan = (ImageView) findViewById(R.id.Scan);
		TotalUnit = (TextView) findViewById(R.id.TotalUnit);
		Less = (ImageView) findViewById(R.id.Less);
		Less2 = (ImageView) findViewById(R.id.Less2);
		Add = (ImageView) findViewById(R.id.Add);
		// With an empty name the title keeps whatever text the layout gives it.
		if( !Command_Name.equals("") )Main_Title.setText(Command_Name);
	}
	
	private void setListeners() {
		Back.setOnClickListener(HeaderClick);
		Save.setOnClickListener(HeaderClick);
		Main_Title.setOnClickListener(HeaderClick);
		Input_Unit_Only1.setOnClickListener(HeaderClick);
		Input_No.setOnKeyListener(EditText_KeyListener);
		Input_Unit.setOnKeyListener(EditText_KeyListener);
		Input_No.setOnEditorActionListener(EditText_EditorActionListener);
		Input_Unit.setOnEditorActionListener(EditText_EditorActionListener);
		Scan.setOnClickListener(HeaderClick);
		Less.setOnClickListener(HeaderClick);
		Less2.setOnClickListener(HeaderClick);
		Add.setOnClickListener(HeaderClick);
		Less.setOnLongClickListener(HeaderLongClick);
		Less2.setOnLongClickListener(HeaderLongClick);
		Add.setOnLongClickListener(HeaderLongClick);
		Input_Unit.clearFocus();Input_No.requestFocus();//先讓條碼自動對焦
	}

	private View.OnClickListener HeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {switch (v.getId()) {
			//Scan QR Code
			case R.id.Scan:Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				// Checking for a handler first means a device without a scanner app gets the
				// download dialog instead of a failed start; request code 0 is what
				// onActivityResult waits for.
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				boolean noScanApp = activities.size() == 0;
				if (noScanApp) {//沒有條碼掃瞄儀
					Layout_Dialog("Download_Scan",0);
				} else {startActivityForResult(intent, 0);}
			break;
			//連續輸入
			case R.id.Input_Unit_Only1:
				// Continuous mode: an empty, zero or non-numeric unit becomes 1 (Int returns 0 for
				// text it cannot parse) and the field is locked, so each code entered adds that
				// fixed amount; unchecking clears and unlocks it.
				if( Input_Unit_Only1.isChecked() ){
					if( Input_Unit.getText().toString().trim().equals("")==true){//板數若為空白，填入數字1
						Input_Unit.setText("1");
					}else if( Int(Input_Unit.getText().toString().trim())==0)Input_Unit.setText("1");//若板數等於0，改為1
					Input_Unit.setEnabled(false);Input_Unit.clearFocus();Input_No.requestFocus();
				} else{
					Input_Unit.setText("");
					Input_Unit.setEnabled(true);Input_Unit.clearFocus();Input_No.requestFocus();
				} break;
			//標題
			case R.id.Main_Title:
				Layout_Dialog("Title",0);
			break;
			//Less
			case R.id.Less:
			case R.id.Less2:
				// Less and Less2 work on the last entry, the one drawn at the top; "A^3" becomes
				// "A^2", while "A^1" would reach 0, so it is left unchanged and the delete dialog
				// opens instead.
				if( CargoList.size()>0 ){
					String temp = CargoList.get( CargoList.size()-1 );
					String No = temp.substring( 0 , temp.indexOf("^") );
					String Unit = String.valueOf(Integer.parseInt( temp.substring(temp.indexOf("^")+1) )-1);//減少貨品庫存量
					if( Integer.parseInt(Unit)<=0){//如果庫存量為0，刪除貨品資料
						Layout_Dialog("Del",CargoList.size()-1);
					}else {//僅扣減貨品庫存量
						CargoList.set(CargoList.size()-1, No+"^"+Unit);
						Amd_YN = true;ShowAll_YN = false;Layout_DataList();
					}
					// Vibrator.vibrate takes milliseconds, so this is a 30 ms buzz.
					setVibrate(30);
				}
			break;
			//Add
			case R.id.Add:
				// Same parsing as Less, but the count only grows, so no delete check is needed:
				// "A^2" becomes "A^3".
				if( CargoList.size()>0 ){
					String temp = CargoList.get( CargoList.size()-1 );
					String No = temp.substring( 0 , temp.indexOf("^") );
					String Unit = String.valueOf(Integer.parseInt( temp.substring(temp.indexOf("^")+1) )+1);//增加貨品庫存量
					CargoList.set(CargoList.size()-1, No+"^"+Unit);
					Amd_YN = true;ShowAll_YN = false;Layout_DataList();
					setVibrate(30);
				}
			break;
			//Save
			case R.id.Save:
				Layout_Dialog("Save",0);
			break;
			//回到上一頁
			case R.id.Back:
				Layout_Dialog("Exit",0);
			break;
		}}
	};
	
	private View.OnClickListener Click_Unit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the real CargoList index, written by Layout_DataList, not the row's
			// position on screen.
			int Tag = Integer.parseInt( String.valueOf(v.getTag()) );
			Layout_Dialog("Amd", Tag);
        }
	};

	private View.OnClickListener Click_ShowAll = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowAll_YN = true;
			Layout_DataList();
        }
	};	
	
	private View.OnLongClickListener HeaderLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {switch (v.getId()) {
			//Less
			case R.id.Less:
			case R.id.Less2:
				// A long press on Less asks to delete the top entry outright; on Add it opens the
				// number dialog for that entry.
				if( CargoList.size()>0 )Layout_Dialog("Del",CargoList.size()-1);
			break;
			//Add
			case R.id.Add:
				if( CargoList.size()>0 )Layout_Dialog("Amd",CargoList.size()-1);
			break;	
		}return true;}
	};
	
	private View.OnLongClickListener DataListLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int Tag = Integer.parseInt( String.valueOf(v.getTag()) );
			// Kept in the shared field because the menu callback runs after this method returns.
			Temp_Site = Tag;
			String[] menu = {
					getString(R.string.Work_Item1),
					getString(R.string.Work_Item2),
					getString(R.string.Work_Item3)};
			AlertDialog.Builder dialog = new AlertDialog.Builder(Work.this);//產生新的構造 AlertDialog的Builder
			//選項清單
			String temp = CargoList.get( Temp_Site );
			// Title reads "No * Unit", both parts taken from the "^"-separated entry by F_LetterC.
			dialog.setTitle(F_LetterC("Load",temp,"^",1,"")+" * "+F_LetterC("Load",temp,"^",2,""));
			dialog.setItems(menu,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Menu positions follow the three strings above: rename the code, change the
					// count, delete.
					switch(which){
						case 0:Layout_Dialog("AmdNo",Temp_Site);break;
						case 1:Layout_Dialog("Amd",Temp_Site);break;
						case 2:Layout_Dialog("Del",Temp_Site);break;
					}				
			}});dialog.create();dialog.show();//欲產生取消鍵時,在此補上
		return true;}
	};

	/**
	 * Type picks the action: Load restores a draft, SaveTitle and Save write one, Clean blanks all
	 * three keys; PreferenceData is used by Save only.
	 */
	private void LoadSave_Preference(String Type , String PreferenceData) {
		try {switch (Type) {
			case "Load":
				SharedPreferences sharedPrefLoad = getSharedPreferences("Work", MODE_PRIVATE);
				String Preference_Index = sharedPrefLoad.getString("Preference_Index", "");//命令索引
				Preference_Title = sharedPrefLoad.getString("Preference_Title", "");//命令標題
				Preference_CargoList = sharedPrefLoad.getString("Preference_CargoList", "");//貨品明細
				// A draft is restored only for the same command index; since a new command's index
				// is empty, a blank stored index restores the unsaved draft of a new command.
				if (Command_Index.equals(Preference_Index)) {//偏好檔案為同一命令
					if (!Preference_Title.equals("")) {
						Command_Name = Preference_Title;
						Main_Title.setText(Command_Name);
						Amd_YN = true;
						Save.setImageResource(Drawable_Save);
					}
					if (!Preference_CargoList.equals("")) {// 貨品明細
						CargoList.clear();
						// The draft is the comma-joined string built in Layout_DataList, such as
						// "A^2,B^5,", giving entries A^2 and B^5 with blanks skipped.
						String Temp[] = Preference_CargoList.split(",");
						for (int i = 0; i < Temp.length; i++) {
							String Entry = Temp[i].trim();
							if (!Entry.equals(""))
								CargoList.add(Entry);
						}
						Amd_YN = true;
						Save.setImageResource(Drawable_Save);
					}					
				}
			break;
			case "SaveTitle":
				SharedPreferences sharedPrefSaveTitle = getSharedPreferences("Work", MODE_PRIVATE);
				// Each key is written in its own edit and commit.
				sharedPrefSaveTitle.edit().putString("Preference_Index", Command_Index).commit();
				sharedPrefSaveTitle.edit().putString("Preference_Title", Command_Name).commit();
			break;
			case "Save":
				SharedPreferences sharedPrefSave = getSharedPreferences("Work", MODE_PRIVATE);
				sharedPrefSave.edit().putString("Preference_Index", Command_Index).commit();
				sharedPrefSave.edit().putString("Preference_Title", Command_Name).commit();
				sharedPrefSave.edit().putString("Preference_CargoList", PreferenceData).commit();
			break;
			case "Clean":
				SharedPreferences sharedPrefClean = getSharedPreferences("Work", MODE_PRIVATE);
				sharedPrefClean.edit().putString("Preference_Index", "").commit();
				sharedPrefClean.edit().putString("Preference_Title", "").commit();
				sharedPrefClean.edit().putString("Preference_CargoList", "").commit();
			break;
		}} catch (Exception e) {Toast.makeText(Work.this, e.toString(), Toast.LENGTH_LONG).show();}
	}

	private void Load_Command() {
		// A new command has no table yet, so nothing is read.
		if( !Command_Index.equals("") ){
			String DB_index = Command_Index;
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/"+this.getPackageName()+"/InventoryFree.db", null);
			try {
				// Creating the table if missing makes a first open of an index return an empty
				// list instead of failing the query.
				String SqlCommand = "CREATE TABLE IF NOT EXISTS "+DB_index+" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, no VARCHAR, unit INTEGER);";
				db.execSQL(SqlCommand);
				// Rows come back sorted by code, so after a load the list order is alphabetical
				// until an edit appends to the end.
				Cursor Data_load = db.query(DB_index, new String[] {"no", "unit"}, null, null, null, null, "no");
				int Temp_size = Data_load.getCount();
				if ( Temp_size != 0 ) {
					Data_load.moveToFirst();	
					for ( int i = 0 ; i < Temp_size ; i++ ){
						String Q_no = Data_load.getString(0);
						int Q_unit = Data_load.getInt(1);
						CargoList.add( Q_no + "^" +String.valueOf(Q_unit));
						Data_load.moveToNext();
					}					
				}
				Data_load.close();
			} catch (Exception e) {Toast.makeText(Work.this, e.toString(), Toast.LENGTH_LONG).show();}
			db.close();
		}		
	}

	/**
	 * Clears and redraws DataList from CargoList, newest first, totals every unit, sets the save
	 * icon and stores the list as the preference draft.
	 */
	private void Layout_DataList() {
		try {
			DataList.removeAllViews();//清空清單畫面
			TableLayout.LayoutParams p = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT);
			TableLayout.LayoutParams p2 = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT,1f);
			
			String CargoSite; 
			String CargoMemory = "";
			Total_Unit = 0;
			// With 12 entries, i 0 to 9 draw list indices 11 down to 2, and i 10 and 11 only add
			// the units of indices 1 and 0 to the total.
			for ( int i = 0 ; i < CargoList.size() ; i++ ){
				// CargoMemory follows list order, not display order, so the stored draft stays
				// oldest first.
				CargoMemory = CargoMemory + CargoList.get(i) + ",";
				if( ShowAll_YN==false && i>=10)//只顯示前10筆資料
				{
					String temp = CargoList.get( CargoList.size()-1-i );//讀取貨品明細,從後面開始讀
					String Unit = temp.substring( temp.indexOf("^")+1 );
					Total_Unit = Total_Unit + Integer.parseInt(Unit);
				}
				else
				{
					int Font=18;
					// The newest entry, drawn first, gets larger text.
					if( i==0)Font=22;
					// The number shown is the 1-based list position, so the top row shows the
					// entry count.
					CargoSite = String.valueOf(CargoList.size()-i);//貨品位置
					String temp = CargoList.get( CargoList.size()-1-i );//讀取貨品明細,從後面開始讀
					String No = temp.substring( 0 , temp.indexOf("^") );
					String Unit = temp.substring( temp.indexOf("^")+1 );
					
					//合計所有貨品庫存量
					Total_Unit = Total_Unit + Integer.parseInt(Unit);
					
					LinearLayout layout = new LinearLayout(Work.this);
					// Tag stores the list index that Click_Unit and DataListLongClick read back.
					layout.setTag(String.valueOf(CargoList.size()-1-i));
					layout.setOrientation(LinearLayout.HORIZONTAL);
					layout.setPadding(0,Size_vertical_margin,0,Size_vertical_margin);
					layout.setLayoutParams(p);
					layout.setOnClickListener(Click_Unit);
					layout.setOnLongClickListener(DataListLongClick);//長按
					// Every second row gets a gray background.
					if(i%2!=0)layout.setBackgroundColor(Color_Gray);
					
					TextView TextView_Text = new TextView(Work.this);
					TextView_Text.setTextColor(Color_TextColor_Gray);
					TextView_Text.setPadding(Size_horizontal_margin, 0, 0, 0);
					TextView_Text.setTextSize(Font);
					TextView_Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);//置中
					TextView_Text.setText(CargoSite);
					
					TextView TextView_No = new TextView(Work.this);
					TextView_No.setPadding(Size_horizontal_margin, 0, 0, 0);
					TextView_No.setTextSize(Font);
					TextView_No.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					TextView_No.setText(No);
					TextView_No.setLayoutParams(p2);

					TextView TextView_Unit = new TextView(Work.this);
					TextView_Unit.setTag(String.valueOf(CargoList.size()-1-i));
					TextView_Unit.setPadding(Size_horizontal_margin, 0, Size_horizontal_margin, 0);
					TextView_Unit.setTextSize(Font);
					TextView_Unit.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);//置中
					TextView_Unit.setText(Unit);
					
					layout.addView(TextView_Text);
					layout.addView(TextView_No);
					layout.addView(TextView_Unit);
					
					//region 加入貨品清單
					DataList.addView(layout);
					//endregion 加入貨品清單
	
					if( i<CargoList.size()-1 ){//最後一次動作不執行
						//清單分隔線
						ImageView ListImageView = new ImageView(this);
						DataList.addView(ListImageView);
					}
				}
			}
			
			Total_Size = CargoList.size();//合計貨品清單總筆數
			TotalUnit.setText(String.valueOf(Total_Unit));//合計所有貨品庫存量
			// The show-all row appears once there are more entries than the ten drawn.
			if( ShowAll_YN==false && CargoList.size() >= 11 ){
				TextView ShowAll = new TextView(Work.this);
				ShowAll.setPadding(0, Size_horizontal_margin, 0, Size_horizontal_margin);
				ShowAll.setTextSize(22);
				ShowAll.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);//置中
				ShowAll.setText(getString(R.string.Work_Show_All));
				ShowAll.setOnClickListener(Click_ShowAll);
				DataList.addView(ShowAll);
			}
			// Gray when there is nothing to save or a stored command has no edits; colored for any
			// non-empty new command or an edited stored one.
			if( CargoList.size()<=0 ){
				Save.setImageResource(Drawable_Save_Gray);
			}else if( Command_Index.equals("")){
				Save.setImageResource(Drawable_Save);
			}else if( Amd_YN==false ){
				Save.setImageResource(Drawable_Save_Gray);
			}else{
				Save.setImageResource(Drawable_Save);
			}
			//儲存此次貨品明細在偏好檔案
			LoadSave_Preference("Save" , CargoMemory);
			
		} catch (Exception e) {Toast.makeText(Work.this, e.toString(), Toast.LENGTH_LONG).show();}
	}

	/**
	 * Adds the typed code with the typed unit: an empty code keeps focus on the code field, and an
	 * empty unit moves focus to the unit field unless continuous mode fills in 1.
	 */
	private void InputNoUnit() {
		if( Input_No.getText().toString().trim().equals("")==true){
			Input_Unit.clearFocus();Input_No.requestFocus();
		}else{
			if( Input_Unit.getText().toString().trim().equals("")==true){
				if( Input_Unit_Only1.isChecked()==false){
					Input_No.clearFocus();Input_Unit.requestFocus();return;
				}else {
					Input_Unit.setText("1");
				}
			}			
			// "^" and "," are removed because they separate the code from the unit in an entry and
			// the entries in the draft string; other symbols are dropped or turned into "-" and
			// letters are uppercased.
			String No = Input_No.getText().toString().trim().toUpperCase().replace("+", "-").replace("_", "-").replace(" ", "").replace("*", "").replace("/", "").replace("%", "").replace("$", "").replace(".", "").replace(":", "").replace("^", "").replace(",", "");
			String Unit = Input_Unit.getText().toString().trim();
			// Searching from the end finds the most recent entry with the same code, which is
			// removed so the combined count can be appended as the newest entry.
			for ( int i = 0 ; i < CargoList.size() ; i++ ){
				String temp = CargoList.get( CargoList.size()-1-i );//讀取貨品明細,從後面開始讀
				String TempNo = temp.substring( 0 , temp.indexOf("^") );
				String TempUnit = temp.substring( temp.indexOf("^")+1 );
				if( TempNo.equals(No) ){
					CargoList.remove( CargoList.size()-1-i);
					// With ["A^2","B^1"], adding A with 3 removes A^2 and then appends A^5, giving
					// ["B^1","A^5"].
					Unit = String.valueOf(Integer.parseInt(TempUnit)+Integer.parseInt(Unit));
					break;
				}
			}
			CargoList.add(No+"^"+Unit);
			Amd_YN = true;ShowAll_YN = false;Layout_DataList();
			// In continuous mode the unit field keeps its fixed value for the next code.
			if( Input_Unit_Only1.isChecked()==false)Input_Unit.setText("");
			Input_No.setText("");Input_Unit.clearFocus();Input_No.requestFocus();
		}
	}
	
	private final EditText.OnKeyListener EditText_KeyListener =new EditText.OnKeyListener(){
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_ENTER) {
				// Reacting only to the key-up half stops one Enter press from adding the item
				// twice; false lets the view handle the key as well.
				if(event.getAction() == KeyEvent.ACTION_UP) {
					InputNoUnit();
				}
			}
			return false;
		}
	};
	
	private final EditText.OnEditorActionListener EditText_EditorActionListener = new EditText.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId , KeyEvent event) {
			// Done, Next, Send or Enter submit the entry and still pass the action on; any other
			// action is reported as handled.
			if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_SEND) ) {
				InputNoUnit();
				//回傳false讓系統繼續處理
				return false;
			}
			return true;
		}
	};

	/**
	 * Builds and shows one dialog chosen by Type for the entry at Site; Save, Exit and
	 * Download_Scan ignore Site, and some Save and Exit paths finish without showing a dialog.
	 */
	private void Layout_Dialog(String Type, int Site) {
		Temp_Site = Site;
		// Height in pixels for the input box.
		int textboxHeight = 80;//文字框高度(像素)
		EditText BoxEdit = new EditText(this);
		BoxEdit.setHeight(textboxHeight);
		BoxEdit.setTextSize(18);
		BoxEdit.setSingleLine(true);
		Temp_BoxEdit1 = BoxEdit;
		
		//設定輸入框的輸入限制
		switch(Type){
			case "Amd": Temp_BoxEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);//數字鍵盤
			break;
			// The key listener limits typing to letters, digits and "-", and setRawInputType sets
			// the keyboard flags without replacing that listener.
			case "AmdNo": Temp_BoxEdit1.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-"));//英數字鍵盤
				Temp_BoxEdit1.setRawInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;	
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(Work.this);//產生新的構造AlertDialog的Builder
		switch(Type){
			case "Title":
				Temp_BoxEdit1.setText(Command_Name);
				dialog.setTitle(getString(R.string.Work_Dialog_Title));//設置對話框的標題
				dialog.setMessage(getString(R.string.Work_Dialog_Title_Sub));//設置對話框的內容
				dialog.setView(Temp_BoxEdit1);//設置對話框的輸入框
				dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {//對話框按下“確定”時要做什麼呢？
						String inputData=Temp_BoxEdit1.getText().toString().trim();
						// An empty name is allowed and shows the "unnamed" string.
						Command_Name = inputData;
						if( Command_Name.equals(""))Main_Title.setText(getString(R.string.Unnamed));//標題(未命名)
						else Main_Title.setText(Command_Name);
						// The title is stored with the command index so a reopened draft keeps it.
						LoadSave_Preference("SaveTitle" , "");
						//商品清單異動
						Amd_YN = true;//是否有異動：開始步驟(數量=0),刪除單筆,修改單筆或編輯,新進貨品
						Save.setImageResource(Drawable_Save);
					}
				});
			break;
			case "Download_Scan":
				dialog.setTitle(getString(R.string.Work_Dialog_Download_Scan));
				dialog.setMessage(getString(R.string.Work_Dialog_Download_Scan_Sub));
				dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which) {
						String url = getString(R.string.scan_web);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				});
			break;
			case "Amd":
				String TempAmd = CargoList.get( Temp_Site );
				dialog.setTitle(F_LetterC("Load",TempAmd,"^",1,"")+" * "+F_LetterC("Load",TempAmd,"^",2,""));//設置對話框的標題
				dialog.setMessage(getString(R.string.Work_Dialog_Amd_Sub));//設置對話框的內容
				dialog.setView(Temp_BoxEdit1);//設置對話框的輸入框
				dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {//對話框按下“確定”時要做什麼呢？
						// The text is checked, capped at 9999999 and passed through Float and
						// Work_Dot, so typing 12 gives "12.0" and then "12", which replaces the
						// unit part of the entry.
						String inputData=Temp_BoxEdit1.getText().toString().trim();
						if( inputData.equals("") ){
							Toast.makeText(Work.this, getString(R.string.Msg_NoUnit), Toast.LENGTH_SHORT).show();
							return;
						}
						if( Float.parseFloat( inputData )==0 ){
							Toast.makeText(Work.this, getString(R.string.Msg_Unit0), Toast.LENGTH_SHORT).show();
							return;
						}
						//輸入的最大值不能超過 9999999
						if(Float.parseFloat(inputData)>9999999)inputData = "9999999";
						//不會出現0.000的狀況
						inputData = String.valueOf(Float.parseFloat(inputData));
						//如果有小數點，且為0，則去除小數位
						String Text2 = Work_Dot(inputData);
						// Only written if the index still exists in the list.
						if( CargoList.size()>Temp_Site){
							String strtemp = CargoList.get( Temp_Site );
							String temp1 = strtemp.substring( 0 , strtemp.indexOf("^") );
							CargoList.set(Temp_Site, temp1+"^"+Text2);
							Amd_YN = true;Layout_DataList();
						}
					}
				});
			break;
			case "AmdNo":			
				String TempAmdNo = CargoList.get( Temp_Site );
				dialog.setTitle(F_LetterC("Load",TempAmdNo,"^",1,"")+" * "+F_LetterC("Load",TempAmdNo,"^",2,""));//設置對話框的標題
				dialog.setMessage(getString(R.string.Work_Dialog_AmdNo_Sub));//設置對話框的內容
				dialog.setView(Temp_BoxEdit1);//設置對話框的輸入框
				dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {//對話框按下“確定”時要做什麼呢？
						String inputData=Temp_BoxEdit1.getText().toString().trim().toUpperCase();
						if( inputData.equals("") ){
							Toast.makeText(Work.this, getString(R.string.Msg_NoNo), Toast.LENGTH_SHORT).show();
							return;
						}
						// The old count is kept and carried to the renamed code.
						String temp = CargoList.get( Temp_Site );
						String Unit = temp.substring( temp.indexOf("^")+1 );
						// Removing the entry first stops the merge loop from matching itself; with
						// ["A^2","B^3"], renaming A to B removes A^2, finds B^3 and appends B^5.
						CargoList.remove( Temp_Site);//刪除原項次(因有修改可能)
						for ( int i = 0 ; i < CargoList.size() ; i++ ){
							String temp2 = CargoList.get( CargoList.size()-1-i );//讀取貨品明細,從後面開始讀
							String TempNo = temp2.substring( 0 , temp2.indexOf("^") );
							String TempUnit = temp2.substring( temp2.indexOf("^")+1 );
							if( TempNo.equals(inputData) ){
								CargoList.remove( CargoList.size()-1-i);
								Unit = String.valueOf(Integer.parseInt(TempUnit)+Integer.parseInt(Unit));
								break;
							}
						}
						CargoList.add(inputData+"^"+Unit);
						Amd_YN = true;ShowAll_YN = false;Layout_DataList();
					}
				});				
			break;
			case "Del":
				String TempDel = CargoList.get( Temp_Site );
				dialog.setTitle(F_LetterC("Load",TempDel,"^",1,"")+" * "+F_LetterC("Load",TempDel,"^",2,""));//設置對話框的標題
				dialog.setMessage(getString(R.string.Work_Dialog_Del_Sub));
				dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// Only removed if the index still exists in the list.
						if( CargoList.size()>Temp_Site){
							CargoList.remove( Temp_Site );//刪除項次
							Amd_YN = true;Layout_DataList();
						}
					}
				});
			break;
			// With an empty list there is nothing to save and no dialog is shown.
			case "Save":if( CargoList.size()<=0 ) return;
				// A new command is always offered a save, a stored one only after edits; otherwise
				// nothing happens.
				if( Command_Index.equals("") || Amd_YN ){
					
					if( Command_Index.equals("") ){
						// A new command without a name asks for one first; otherwise it is saved
						// straight away.
						if( Command_Name.equals("")){
							dialog.setTitle(getString(R.string.Work_Dialog_Save));//設置對話框的標題
							dialog.setMessage(getString(R.string.Work_Dialog_Save_Sub));//設置對話框的內容
							dialog.setView(Temp_BoxEdit1);//設置對話框的輸入框
							dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,int which) {//對話框按下“確定”時要做什麼呢？
									String CommandName=Temp_BoxEdit1.getText().toString().trim();
									// The index is built from the current time to the second and
									// becomes both the data_list key and the item table name.
									String CommandIndex="index_"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());//年月日時分秒
									// Writes the summary row, rebuilds the item table, clears the
									// draft and returns to MainActivity, the same steps as the
									// direct save paths below.
									LoadSave_data_list("Create" , CommandIndex , CommandName , Total_Size , Total_Unit);
									LoadSave_data_index("Create" , CommandIndex , CargoList);
									LoadSave_Preference("Clean" , "");//清空命令內容
									Intent intent = new Intent();
									intent.setClass(Work.this,MainActivity.class);
									startActivity(intent);
									finish();
								}
							});
						}
						else{
							String CommandName=Command_Name;
							String CommandIndex="index_"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());//年月日時分秒
							LoadSave_data_list("Create" , CommandIndex , CommandName , Total_Size , Total_Unit);
							LoadSave_data_index("Create" , CommandIndex , CargoList);
							LoadSave_Preference("Clean" , "");//清空命令內容
							Intent intent = new Intent();
							intent.setClass(Work.this,MainActivity.class);
							startActivity(intent);
							finish();
							return;
						}
					}
					else{
						String CommandName=Command_Name;
						// A stored command keeps its index, so its data_list row is updated and
						// its table rebuilt in place.
						String CommandIndex=Command_Index;
						LoadSave_data_list("Create" , CommandIndex , CommandName , Total_Size , Total_Unit);
						LoadSave_data_index("Create" , CommandIndex , CargoList);
						LoadSave_Preference("Clean" , "");//清空命令內容
						Intent intent = new Intent();
						intent.setClass(Work.this,MainActivity.class);
						startActivity(intent);
						finish();
						return;
					}				
				}
				else return;
			break;
			case "Exit":
				// Leaving without a prompt happens only when nothing would be lost: a new command
				// with no items, or a stored one with no edits.
				if( Command_Index.equals("") ){
					if( CargoList.size()<=0 ){//商品清單沒資料
						LoadSave_Preference("Clean" , "");//清空命令
						Intent intent = new Intent();
						intent.setClass(Work.this,MainActivity.class);
						startActivity(intent);
						finish();
						return;
					}
				}else{
					if( Amd_YN==false){
						LoadSave_Preference("Clean" , "");//清空命令
						Intent intent = new Intent();
						intent.setClass(Work.this,MainActivity.class);
						startActivity(intent);
						finish();
						return;
					}
				}
				
				// A new command and an edited stored one get different warning texts.
				if( Command_Index.equals("") ){
					dialog.setTitle(getString(R.string.Work_Dialog_Exit));//設置對話框的標題
					dialog.setMessage(getString(R.string.Work_Dialog_Exit_Sub1));//設置對話框的內容
				}else{
					dialog.setTitle(getString(R.string.Work_Dialog_Exit));//設置對話框的標題
					dialog.setMessage(getString(R.string.Work_Dialog_Exit_Sub2));//設置對話框的內容
				}					
				dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which) {
						LoadSave_Preference("Clean" , "");//清空命令
						Intent intent = new Intent();
						intent.setClass(Work.this,MainActivity.class);
						startActivity(intent);
						finish();
					}
				});				
			break;
		}
		// Every dialog that reaches here gets a Cancel button that just closes it.
		dialog.setNegativeButton(getString(R.string.Cancel), null);
		dialog.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent in) {
	    // Request code 0 is the scanner started from HeaderClick.
	    if (requestCode == 0) {
	        if (resultCode == RESULT_OK) {
	            String contents = in.getStringExtra("SCAN_RESULT");
				// The scanned text goes through the same path as a typed code.
				Input_No.setText(contents);
				InputNoUnit();	
				//連續輸入
				if( Input_Unit_Only1.isChecked() ){
					// In continuous mode the scanner is started again, so codes can be scanned one
					// after another.
					startActivityForResult(in, 0);	
				}
	        } 
	    }
	}
	
	/**
	 * Type "Create" inserts or updates the data_list summary row for CommandIndex; "Delete"
	 * removes its rows.
	 */
	private void LoadSave_data_list(String Type , String CommandIndex , String CommandName , int CommandSize , int CommandTotalUnit) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/"+this.getPackageName()+"/InventoryFree.db", null);
		try {			
			String DB_index = "data_list";
			String SqlCommand = "CREATE TABLE IF NOT EXISTS "+DB_index+" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, list_index VARCHAR, amd_date VARCHAR, title VARCHAR, data_size INTEGER, data_total_unit INTEGER);";
			db.execSQL(SqlCommand);
			// The edit time is stored as text on each create or update.
			String Temp_amd_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			switch (Type) {
				case "Create":
					// If rows already exist for this index they are all updated with the new
					// title, counts and time; otherwise one row is inserted.
					Cursor Data_load_index = db.query(DB_index, new String[] {"_id"}, "list_index == ?", new String[]{CommandIndex}, null, null, "_id");
					int Temp_size_index = Data_load_index.getCount();
					if ( Temp_size_index == 0 ) {
						ContentValues Temp_data = new ContentValues();
						Temp_data.put("list_index", CommandIndex);
						Temp_data.put("amd_date", Temp_amd_date);
						Temp_data.put("title", CommandName);
						Temp_data.put("data_size", CommandSize);
						Temp_data.put("data_total_unit", CommandTotalUnit);
						db.insert(DB_index, null, Temp_data);
					} else {
						Data_load_index.moveToFirst();
						for ( int i = 0 ; i < Temp_size_index ; i++ ){
							int Q_index = Data_load_index.getInt(0);
							ContentValues Temp_data = new ContentValues();
							Temp_data.put("list_index", CommandIndex);
							Temp_data.put("amd_date", Temp_amd_date);
							Temp_data.put("title", CommandName);
							Temp_data.put("data_size", CommandSize);
							Temp_data.put("data_total_unit", CommandTotalUnit);
							db.update(DB_index, Temp_data, "_id="+Q_index, null);
							Data_load_index.moveToNext();
						}
					}
					Data_load_index.close();
				break;
				case "Delete":
					// Rows are found by index first and then deleted one by one by _id.
					Cursor Data_load_index2 = db.query(DB_index, new String[] {"_id"}, "list_index == ?", new String[]{CommandIndex}, null, null, "_id");
					int Temp_size_index2 = Data_load_index2.getCount();
					if ( Temp_size_index2 != 0 ) {
						Data_load_index2.moveToFirst();
						for ( int i = 0 ; i < Temp_size_index2 ; i++ ){
							int Q_index = Data_load_index2.getInt(0);
							db.delete(DB_index, "_id="+Q_index, null);
							Data_load_index2.moveToNext();
						}
					}
					Data_load_index2.close();
				break;
			}			
		} catch (Exception e) {Toast.makeText(Work.this, e.toString(), Toast.LENGTH_LONG).show();}
		db.close();
	}
	
	/**
	 * Rewrites the item table named DB_index from CargoList; "Delete" only drops it.
	 */
	private void LoadSave_data_index(String Type , String DB_index , ArrayList<String> CargoList) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/"+this.getPackageName()+"/InventoryFree.db", null);
		
		try {
			// Dropping first means the table holds exactly the current list, not old rows plus
			// new.
			String SqlCommand2 = "DROP TABLE IF EXISTS "+DB_index+";";
			db.execSQL(SqlCommand2);
			
			switch (Type) {
				case "Create":
					// With an empty list the table stays dropped.
					if ( CargoList.isEmpty() ) break;//空陣列
					String SqlCommand = "CREATE TABLE IF NOT EXISTS "+DB_index+" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, no VARCHAR, unit INTEGER);";
					db.execSQL(SqlCommand);
					
					for (int i = 0; i < CargoList.size(); i++) {//項次:數量,項次:數量
						// Rows are inserted newest first, and Load_Command sorts by code when
						// reading them back.
						String temp = CargoList.get( CargoList.size()-1-i );//讀取貨品明細,從後面開始讀
						String TempNo = temp.substring( 0 , temp.indexOf("^") );
						String TempUnit = temp.substring( temp.indexOf("^")+1 );
						ContentValues Temp_data = new ContentValues();
						Temp_data.put("no", TempNo);
						Temp_data.put("unit", Integer.parseInt(TempUnit));
						db.insert(DB_index, null, Temp_data);
					}
				break;
				case "Delete":
				break;
			}
		} catch (Exception e) {Toast.makeText(Work.this, e.toString(), Toast.LENGTH_LONG).show();}
		db.close();
	}

	/**
	 * Time is in milliseconds.
	 */
	public void setVibrate(int time) { 
		Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE); 
		vibrator.vibrate(time);//従動時間設定爲
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The back key goes through the same exit checks as the Back icon.
			case KeyEvent.KEYCODE_BACK:Layout_Dialog("Exit",0);break;
		}	
		return false;
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
	} 

	/**
	* 文字型態轉換到整數型態，異常值返回0
	*/
	private int Int(String Text) {
		int i;
		try { i=Integer.parseInt(Text); } catch (Exception e) { i=0; }
		return i;
	}

	/**
	* 文字型態轉換到浮點數值型態，異常值返回0
	*/
	private double Val(String Text) {
		double i;
		try { i=Double.valueOf(Text); } catch (Exception e) { i=0; }
		return i;
	}
	
	/**
	 * Filters or reformats Text by Type; an unknown Type returns Text as it is.
	 */
	private String TextFormat(String Type, String Text) {
		String NewText="";
		switch (Type) {
			case "Chinese": //判斷中文
				for (int i=0;i<Text.length();i++){
					char c = Text.charAt(i);
					if ((c>='0' && c<='9') || (c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='\u4e00' && c<='\u9fa5') || (c<='-')){
						NewText = NewText + String.valueOf(c);
					}
				}
			break;
			// Keeps letters, digits and "-", uppercased, so " ab-1/2 " becomes "AB-12".
			case "NormalNo":  //一般料號格式
				Text = Text.trim().toUpperCase();
				for (int i=0;i<Text.length();i++){
					char c = Text.charAt(i);
					if ((c>='0' && c<='9') || (c>='a' && c<='z') || (c>='A' && c<='Z') || c=='-' ){
						NewText = NewText + String.valueOf(c);
					}
				}
				NewText = NewText.trim().toUpperCase();
			break;
			// Keeps digits and "#", then the part before the first "#": "02-1234#56" gives
			// "021234#56" and then "021234".
			case "PhoneNormal":  //電話一般格式
				Text = Text.trim();
				for (int i=0;i<Text.length();i++){
					char c = Text.charAt(i);
					if ((c>='0' && c<='9') || c=='#'){
						NewText = NewText + String.valueOf(c);
					}
				}
				NewText =  F_LetterC("Load",NewText,"#",1,"").trim();
			break;
			// "3.50" becomes 3.5 and "3.5", whose fraction 5 is not 0, so "3.5"; "2" becomes
			// "2.0", whose fraction is 0, so "2".
			case "Val0":  //一般小數點格式(去除末尾或最後都是0的小數位數)
				{
					//不會出現0.000的狀況//如果有小數點，且為0，則去除小數位
					String TempText = String.valueOf(Val(Text));
					String TText1 = F_LetterC("Load",TempText,".",1,"");
					String TText2 = F_LetterC("Load",TempText,".",2,"");
					if( Val(TText2)!=0 ) NewText = TText1 + "." + TText2;
					else NewText = TText1;
					break;
				}
			case "Val": //一般小數點格式(有小數點,就顯示)
				// Like Val0, but zero or unreadable input gives an empty string instead of "0".
				if( Val(Text) == 0) { NewText =""; break;}
				else{
					String TempText = String.valueOf(Val(Text));
					String TText1 = F_LetterC("Load",TempText,".",1,"");
					String TText2 = F_LetterC("Load",TempText,".",2,"");
					if( Val(TText2)!=0 ) NewText = TText1 + "." + TText2;
					else NewText = TText1 + "";
					break;
				}
			default:
				NewText = Text;
			break;
		}
		return NewText;
	}

	/**
	 * Treats Data as fields split by CutType, with CutNo counting from 1: Load returns that field,
	 * Swap returns Data with that field replaced by NewData, and Unit returns the field count.
	 */
	private String F_LetterC(String Type, String Data, String CutType, int CutNo, String NewData){
		int N1=0;	String T1="";String[] Temp;
		String S1=CutType;switch(Type){
			case "Swap":
				if( !S1.equals(",")){
					// Commas already in Data are parked as a full-width bar so the delimiter can
					// be turned into commas for split, then restored afterwards.
					Data = Data.replace(",","\uff5c");
					Data = Data.replace(S1,",");
				}
				// Padding with spaces makes empty fields non-empty, so split keeps a trailing
				// empty field: "A^" gives "A , " and two fields.
				Data = Data.replace(",", " , ");
				if ( Data.indexOf(",")==-1) {
					if( !S1.equals(",") ){
						Data = Data.replace("\uff5c",",");
					}
					if (CutNo==1) {//第1個位置
						// Without a delimiter the whole Data is field 1, so only CutNo 1 is
						// replaced.
						T1 = NewData;}
					else {T1 = Data;}
				}else{
					Temp = Data.split(",");
					N1 = CutNo -1;
					// A CutNo past the last field leaves all fields unchanged; "a#b#c" with "#",
					// CutNo 2 and "x" gives "a#x#c".
					if(N1<Temp.length-0 ){
						Temp[N1] = NewData;
					}
					for ( int i = 0 ; i < Temp.length ; i++ ){
						if( i==0 ){
							T1 = T1 + Temp[i].trim();
						}
						else{
							T1 = T1 +","+ Temp[i].trim();
						}
					}
					if( !S1.equals(",") ){
						T1 = T1.replace("\uff5c",",");
						T1 = T1.replace(",",S1);
					}
					T1 = T1.trim();
				}
				return T1;
				
			// For "A12^5" with "^": it becomes "A12 , 5", splits into "A12 " and " 5", and CutNo 1
			// or 2 gives "A12" or "5" after trimming.
			case "Load":
				if( !S1.equals(",")){
					Data = Data.replace(",","\uff5c");
					Data = Data.replace(S1,",");
				}
				Data = Data.replace(",", " , ");
				if ( Data.indexOf(",")==-1) {
					if( !S1.equals(",") ){
						Data = Data.replace("\uff5c",",");
					}
					if (CutNo==1) {//第1個位置
						T1 = Data.trim();}
					else {T1 = "";}
				}else{
					Temp = Data.split(",");
					N1 = CutNo -1;
					// A CutNo past the last field gives an empty string.
					if(N1<Temp.length-0 ){
						if( !S1.equals(",") ){
							Temp[N1] = Temp[N1].replace("\uff5c",",");
						}
						T1 = Temp[N1].trim();
					}
					else{
						T1 = "";
					}
				}
				return T1;
				
			// A Data with no delimiter counts as one field, even when empty; "a#b" with "#" gives
			// "2".
			case "Unit":
				if( !S1.equals(",")){
					Data = Data.replace(",","\uff5c");
					Data = Data.replace(S1,",");
				}
				Data = Data.replace(",", " , ");
				if ( Data.indexOf(",")==-1) {
					T1 = "1";
				}else{
					Temp = Data.split(",");
					T1 = String.valueOf(Temp.length);
				}
				return T1.trim();
		}
		return "";
	}

	/**
	 * Removes only a fraction that is exactly "0": "12.0" becomes "12", while "12.5" and "12.50"
	 * stay as they are.
	 */
	private String Work_Dot(String inputData) {
		//如果有小數點，且為0，則去除小數位
		String Text2="";
		if( inputData.indexOf(".")!=-1){//有小數點
			String Text1=inputData.substring(0,inputData.indexOf("."));
			Text2=inputData.substring(inputData.indexOf(".")+1);
			if(Text2.equals("0")==true)inputData = Text1;
			else inputData = Text1 + "." + Text2;
		}return inputData;
	}

}

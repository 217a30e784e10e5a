/*
 * Runs the main screen of a barcode inventory app: it lists saved barcode lists, and lets the user
 * open, rename, delete or export each one. Each list's summary row is kept in the SQLite table
 * data_list, keyed by list_index. The list's barcode lines are kept in a separate table named by
 * that same list_index. Load_TempList and Load_CargoList copy these into the arrays TempList and
 * CargoList, and the on-screen rows, dialogs and exports all read those arrays through the row
 * index stored in Temp_Site. Exports go to the clipboard, a text share, xls, csv or txt files, or
 * an Epson receipt printer; printing runs as initialize, build commands, connect and send, then
 * disconnect when the print result arrives.
 */
package com.zalvaren.inventoryfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Implements ReceiveListener so the Epson SDK can report each finished print job to onPtrReceive.
 */
public class MainActivity extends Activity implements ReceiveListener {
    /**
     * Ads are loaded only when this resource string equals "Yes"; otherwise the ad view is hidden.
     */
    private String TrialVersion;
    private LinearLayout Create, DataList, Help, Setting;
    /**
     * TempList rows are [list_index, amd_date, title, data_size, data_total_unit], newest first;
     * CargoList rows are [no, unit] for the list most recently loaded by Load_CargoList.
     */
    private String[][] TempList, CargoList;
    /**
     * Holds the editor of the dialog now open, so the positive-button callback can read what the
     * user typed after Layout_Dialog returns.
     */
    private EditText Temp_BoxEdit1;
    /**
     * Mirrors the SharedPreferences values that Load_Setting reads once in onCreate; later changes
     * on the settings screen reach here only through a fresh onCreate.
     */
    private String Setting_UpdateText, Setting_Text_Format, Setting_CSV_Format, Setting_Excel_NoText, Setting_Excel_UnitText,
            Setting_Bluetooth_PrinterName, Setting_Bluetooth_Target, Setting_Bluetooth_INCName;
    private boolean Setting_Text_NoHeader, Setting_Text_NoTotal, Setting_Excel_NoHeader, Setting_Excel_NoFooter;
    /**
     * Temp_Site is the TempList row that the current dialog, share menu or print job acts on; it
     * is read later by callbacks and by createReceiptData.
     */
    private int Temp_Site, Color_TextColor_Gray, Color_DarkGray;
    private int Size_Image_S, Size_Line, Size_Dividing_Line_L;
    private int Drawable_Share, Drawable_Del;
    private Context mContext = null;
    /**
     * Null outside a print job; initializeObject creates it and finalizeObject clears it.
     */
    private Printer mPrinter = null;

    /**
     * Order matters: settings must be read before the update check at the end, findViews must set
     * DataList before Layout_DataList fills it, and TempList must be loaded before it is drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Load_Setting();
        findViews();
        setListeners();
        Load_TempList();
        Layout_DataList();
        // Shows the update notice once for each new UpdateText resource: when the stored text
        // differs, the new text is saved first, so the dialog does not appear again on the next
        // launch.
        if (!Setting_UpdateText.equals(getString(R.string.UpdateText))) {
            Save_Setting("UpdateText", getString(R.string.UpdateText));
            Layout_Dialog("UpdateText", 0);
        }
    }

    // ------------------------------ 初始化 ------------------------------
    private void findViews() {
        // 试用版显示广告，否则隐藏广告栏
        TrialVersion = getString(R.string.trial_version);
        // The ad view is always looked up and the ads SDK is always initialized; only the request
        // itself depends on the trial flag.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // 加载广告
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        if (TrialVersion.equals("Yes")) {
            // 在线正式广告
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
        // 蓝牙打印
        mContext = this;
        // -----------------------------------------------------------------
        Drawable_Share = getResources().getIdentifier("com.zalvaren.inventoryfree:drawable/share", null, null);
        // Drawables are resolved by fully qualified name; getIdentifier returns 0 when no such
        // resource exists.
        Drawable_Del = getResources().getIdentifier("com.zalvaren.inventoryfree:drawable/del", null, null);
        // Colors and pixel sizes are read once here, because Layout_DataList applies them to every
        // generated row.
        Color_TextColor_Gray = getResources().getColor(R.color.TextColor_Gray);
        Color_DarkGray = getResources().getColor(R.color.DarkGray);
        Size_Image_S = getResources().getDimensionPixelOffset(R.dimen.Icon_size_S);
        Size_Line = getResources().getDimensionPixelOffset(R.dimen.Line);
        Size_Dividing_Line_L = getResources().getDimensionPixelOffset(R.dimen.Dividing_Line_L);
        // -----------------------------------------------------------------
        Create = (LinearLayout) findViewById(R.id.Create);
        // DataList is the container that Layout_DataList clears and refills each time the lists
        // change.
        DataList = (LinearLayout) findViewById(R.id.DataList);
        Help = (LinearLayout) findViewById(R.id.Help);
        Setting = (LinearLayout) findViewById(R.id.Setting);
    }

    /**
     * Only the three header buttons get listeners here; listeners for list rows are attached as
     * Layout_DataList builds each row.
     */
    private void setListeners() {
        Create.setOnClickListener(HeaderClick);
        Help.setOnClickListener(HeaderClick);
        Setting.setOnClickListener(HeaderClick);
    }

    //------------- 设定数据 -------------
    // 读取数据库：主界面历史记录
    private void Load_TempList() {
        // TempList is reset to zero rows before the database is opened, so an exception thrown
        // before any row is read leaves an empty list instead of stale rows.
        try {
            TempList = new String[0][5];
            // All tables live in one database file under the app's private data directory.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/" + this.getPackageName() + "/InventoryFree.db", null);
            // 不存在则创建数据表
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + "data_list" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "list_index VARCHAR, amd_date VARCHAR, title VARCHAR, data_size INTEGER, data_total_unit INTEGER);");
            // Rows are sorted ascending by amd_date; because amd_date is stored as "yyyy-MM-dd
            // HH:mm:ss", text order equals time order.
            Cursor cursor = db.query("data_list", new String[]{
                    "list_index", "amd_date", "title", "data_size", "data_total_unit"}, null, null, null, null, "amd_date");
            int RecordCount = cursor.getCount();
            if (RecordCount != 0) {
                TempList = new String[RecordCount][5];
                // Walking from the last row backward fills TempList newest first; for rows saved
                // at times T1 < T2 < T3, TempList becomes [T3, T2, T1].
                cursor.moveToLast();
                for (int k = 0; k < RecordCount; k++) {
                    String list_index = cursor.getString(0);
                    String amd_date = cursor.getString(1);
                    String title = cursor.getString(2);
                    int data_size = cursor.getInt(3);
                    int data_total_unit = cursor.getInt(4);
                    TempList[k][0] = list_index;
                    TempList[k][1] = amd_date;
                    TempList[k][2] = title;
                    TempList[k][3] = String.valueOf(data_size);
                    TempList[k][4] = String.valueOf(data_total_unit);
                    cursor.moveToPrevious();
                }
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // 读取数据库：条码单详细数据
    private void Load_CargoList(String table) {
        // CargoList starts empty, so a missing or unreadable table exports as zero lines.
        CargoList = new String[0][2];
        // The table name is the list's list_index; creating it when absent means a list with no
        // saved lines still reads back as an empty table instead of failing.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/" + this.getPackageName() + "/InventoryFree.db", null);
        try {
            // 不存在则创建数据表
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, no VARCHAR, unit INTEGER);");
            // Sorted by "no" as text, so the order is lexical: "10" comes before "9".
            Cursor cursor = db.query(table, new String[]{"no", "unit"}, null, null, null, null, "no");
            int RecordCount = cursor.getCount();
            if (RecordCount != 0) {
                CargoList = new String[RecordCount][2];
                cursor.moveToFirst();
                for (int k = 0; k < RecordCount; k++) {
                    String no = cursor.getString(0);
                    int unit = cursor.getInt(1);
                    CargoList[k][0] = no;
                    CargoList[k][1] = String.valueOf(unit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        // The database is closed after the catch, so it is closed even when the query fails.
        db.close();
    }

    // 读取设定
    private void Load_Setting() {
        try {
            // Every setting has a default, so a fresh install gets "," as both the text and CSV
            // separator, with headers, totals and footer turned on.
            SharedPreferences mPreferences = getSharedPreferences("Preference", MODE_PRIVATE);
            Setting_UpdateText = mPreferences.getString("UpdateText", "");
            Setting_Text_NoHeader = mPreferences.getBoolean("Text_NoHeader", false);
            Setting_Text_NoTotal = mPreferences.getBoolean("Text_NoTotal", false);
            Setting_Text_Format = mPreferences.getString("Text_Format", ",");
            Setting_CSV_Format = mPreferences.getString("CSV_Format", ",");
            Setting_Excel_NoHeader = mPreferences.getBoolean("Excel_NoHeader", false);
            Setting_Excel_NoText = mPreferences.getString("Excel_NoText", "");
            Setting_Excel_UnitText = mPreferences.getString("Excel_UnitText", "");
            Setting_Excel_NoFooter = mPreferences.getBoolean("Excel_NoFooter", false);
            // 蓝牙打印
            Setting_Bluetooth_PrinterName = mPreferences.getString("Bluetooth_PrinterName", "");
            Setting_Bluetooth_Target = mPreferences.getString("Bluetooth_Target", "");
            Setting_Bluetooth_INCName = mPreferences.getString("Bluetooth_INCName", "");
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // 保存某项单独设定修改
    private void Save_Setting(String item, String content) {
        try {
            SharedPreferences mPreferences = getSharedPreferences("Preference", MODE_PRIVATE);
            // commit() writes synchronously, so the saved value is on disk before the dialog that
            // follows is shown.
            mPreferences.edit().putString(item, content).commit();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    //------------- 画面节点 -------------
    // 构造历史数据表并显示
    private void Layout_DataList() {
        // Rebuilds the whole list from TempList; every change calls Load_TempList and then this
        // method, so the row tags stay in step with TempList indices.
        try {
            DataList.removeAllViews();
            // lp1 fills the width for each row line; lp2 gives the date and info texts equal
            // weight 1, so they split their line evenly.
            TableLayout.LayoutParams lp1 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TableLayout.LayoutParams lp2 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // 日期获取
            SimpleDateFormat mFormat_1 = new SimpleDateFormat("yyyy-MM-dd");
            // Today's and yesterday's dates are formatted in the same "yyyy-MM-dd" form as the
            // first ten characters of amd_date, so they can be compared as plain strings.
            Date NowTime = new Date();
            String NowTime_1 = mFormat_1.format(NowTime);
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(NowTime);
            // Subtracting one from DATE lets Calendar roll over month and year, so the first day
            // of a month yields the last day of the previous month.
            nowCalendar.set(Calendar.DATE, nowCalendar.get(Calendar.DATE) - 1);
            String NowTime_Yesterday = mFormat_1.format(nowCalendar.getTime());
            // -----------------------------------------
            for (int k = 0; k < TempList.length; k++) {
                // amd_date must follow "yyyy-MM-dd HH:mm:ss": characters 0–10 are the date, 5–10
                // are MM-dd and 11–16 are HH:mm.
                String amd_date = TempList[k][1];
                String dcm_title = TempList[k][2];
                String data_size = TempList[k][3];
                String data_total_unit = TempList[k][4];
                // ============= 时间处理 =============
                String Time_Year_Month_Day = amd_date.substring(0, 10);
                String Time_Month_Day = "";
                String Time_Week = "";
                String Time_Hour_Minute = amd_date.substring(11, 16);
                // Today and yesterday are shown by label with no weekday; older entries show MM-dd
                // followed by a weekday name.
                if (Time_Year_Month_Day.equals(NowTime_1) || Time_Year_Month_Day.equals(NowTime_Yesterday)) {
                    Time_Month_Day = Time_Year_Month_Day;
                    if (Time_Month_Day.equals(NowTime_1)) {
                        Time_Month_Day = getString(R.string.Time_Today);
                    }
                    if (Time_Month_Day.equals(NowTime_Yesterday)) {
                        Time_Month_Day = getString(R.string.Time_Yesterday);
                    }
                } else {
                    Time_Month_Day = amd_date.substring(5, 10);
                    SimpleDateFormat mFormat_2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The full timestamp is parsed only to get the weekday; a malformed amd_date
                    // throws here and the outer catch stops drawing the remaining rows.
                    Date getWeek_Time = mFormat_2.parse(amd_date);
                    Calendar mCalendar = Calendar.getInstance();
                    mCalendar.setTime(getWeek_Time);
                    // Calendar numbers weekdays from 1 (SUNDAY) to 7 (SATURDAY), so Time_Week1 is
                    // used for Sunday and Time_Week7 for Saturday.
                    int TempWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
                    switch (TempWeek) {
                        case 1:
                            Time_Week = " " + getString(R.string.Time_Week1);
                            break;
                        case 2:
                            Time_Week = " " + getString(R.string.Time_Week2);
                            break;
                        case 3:
                            Time_Week = " " + getString(R.string.Time_Week3);
                            break;
                        case 4:
                            Time_Week = " " + getString(R.string.Time_Week4);
                            break;
                        case 5:
                            Time_Week = " " + getString(R.string.Time_Week5);
                            break;
                        case 6:
                            Time_Week = " " + getString(R.string.Time_Week6);
                            break;
                        case 7:
                            Time_Week = " " + getString(R.string.Time_Week7);
                            break;
                    }
                }
                // For example, an entry from earlier in the week becomes "MM-dd <weekday> HH:mm",
                // while one from today becomes "<Today label> HH:mm".
                String ListDate = Time_Month_Day + Time_Week + " " + Time_Hour_Minute;
                // An empty title is shown as the Unnamed label on screen only; the stored title
                // stays empty.
                if (dcm_title.equals("")) {
                    dcm_title = getString(R.string.Unnamed);
                }
                // The info text combines the number of barcode lines (data_size) with the total
                // unit count (data_total_unit).
                String ListInfo = getString(R.string.Data_Total_1) + data_size + " , " + getString(R.string.Data_Total_2) + " " + data_total_unit;
                // -----------------------------------------
                LinearLayout ListLayout_Header = new LinearLayout(this);
                // The row index is stored as a string tag, and every row listener parses it back;
                // the tag is only valid until TempList is reloaded.
                ListLayout_Header.setTag(String.valueOf(k));
                ListLayout_Header.setOrientation(LinearLayout.HORIZONTAL);
                ListLayout_Header.setPadding(Size_Dividing_Line_L, 0, 0, 0);
                ListLayout_Header.setLayoutParams(lp1);
                ListLayout_Header.setOnClickListener(DataListClick);
                ListLayout_Header.setOnLongClickListener(DataListLongClick);
                // -----------------------------------------
                LinearLayout ListLayout_Table = new LinearLayout(this);
                // Both lines of an entry carry the same tag and listeners, so a tap or long press
                // on either one opens or renames the same list.
                ListLayout_Table.setTag(String.valueOf(k));
                ListLayout_Table.setOrientation(LinearLayout.HORIZONTAL);
                ListLayout_Table.setPadding(Size_Dividing_Line_L, 0, Size_Dividing_Line_L, 0);
                ListLayout_Table.setLayoutParams(lp1);
                ListLayout_Table.setOnClickListener(DataListClick);
                ListLayout_Table.setOnLongClickListener(DataListLongClick);
                // -----------------------------------------
                TextView ListTitleDate = new TextView(this);
                // Gray 14sp text for the secondary date and info line.
                ListTitleDate.setTextColor(Color_TextColor_Gray);
                ListTitleDate.setTextSize(14);
                ListTitleDate.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                ListTitleDate.setText(ListDate);
                ListTitleDate.setLayoutParams(lp2);
                // -----------------------------------------
                TextView ListTitleInfo = new TextView(this);
                ListTitleInfo.setTextColor(Color_TextColor_Gray);
                ListTitleInfo.setTextSize(14);
                ListTitleInfo.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                ListTitleInfo.setText(ListInfo);
                ListTitleInfo.setLayoutParams(lp2);
                // -----------------------------------------
                TextView ListTitle = new TextView(this);
                ListTitle.setTextSize(22);
                ListTitle.setGravity(Gravity.LEFT | Gravity.TOP);
                ListTitle.setText(dcm_title);
                ListTitle.setLayoutParams(lp2);
                // -----------------------------------------
                ImageView Img_Share = new ImageView(this);
                // Share and delete icons carry the row index too, and are fixed to the same square
                // size.
                Img_Share.setTag(String.valueOf(k));
                Img_Share.setMaxWidth(Size_Image_S);
                Img_Share.setMinimumWidth(Size_Image_S);
                Img_Share.setMaxHeight(Size_Image_S);
                Img_Share.setMinimumHeight(Size_Image_S);
                Img_Share.setAdjustViewBounds(true);
                Img_Share.setImageResource(Drawable_Share);
                Img_Share.setOnClickListener(Click_Share);
                // -----------------------------------------
                ImageView Img_Del = new ImageView(this);
                Img_Del.setTag(String.valueOf(k));
                Img_Del.setMaxWidth(Size_Image_S);
                Img_Del.setMinimumWidth(Size_Image_S);
                Img_Del.setMaxHeight(Size_Image_S);
                Img_Del.setMinimumHeight(Size_Image_S);
                Img_Del.setAdjustViewBounds(true);
                Img_Del.setImageResource(Drawable_Del);
                Img_Del.setOnClickListener(Click_Del);
                // -----------------------------------------
                ListLayout_Table.addView(ListTitleDate);
                // Each entry adds the date/info line first, then the title line with its icons,
                // then a divider, so the date sits above the title.
                ListLayout_Table.addView(ListTitleInfo);
                ListLayout_Header.addView(ListTitle);
                ListLayout_Header.addView(Img_Share);
                ListLayout_Header.addView(Img_Del);
                DataList.addView(ListLayout_Table);
                DataList.addView(ListLayout_Header);
                // 加一条分隔线。
                ImageView Img_Line = new ImageView(this);
                // The divider is an empty ImageView whose background color and fixed height draw a
                // thin line.
                Img_Line.setBackgroundColor(Color_DarkGray);
                Img_Line.setMaxHeight(Size_Line);
                Img_Line.setMinimumHeight(Size_Line);
                DataList.addView(Img_Line);
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 分享一个文件
     *
     * @param context  环境
     * @param file     文件
     * @param shareText 提示文本
     */
    public static void shareFile(Context context, File file, String shareText) {
        // Does nothing when the file is null or was not created, so a failed export opens no
        // chooser.
        if (null != file && file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.zalvaren.inventoryfree.fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Older versions share the plain file URI.
                uri = Uri.fromFile(file);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(getMimeType(file.getAbsolutePath()));
            // setFlags replaces every flag set before it, including the read grant added above,
            // which is why the grant is added again on the next line.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser lets the user pick the receiving app; NEW_TASK allows a non-activity
            // context to start it.
            context.startActivity(Intent.createChooser(intent, shareText));
        }
    }

    /**
     * 通过路径判断文件类型。
     *
     * @param filePath - 文件路径
     * @return 文件类型
     */
    private static String getMimeType(String filePath) {
        // The MIME type is taken from the file's own metadata rather than from its extension.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String type = "*/*";
        if (filePath != null) {
            try {
                retriever.setDataSource(filePath);
                type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (RuntimeException ex) {
            }
        }
        // The retriever is released on every path; the IOException catch is there because release
        // is declared to throw it.
        try {
            retriever.release();
        } catch (IOException ex) {
        }
        return type;
    }

    /**
     * Builds and shows one of four dialogs chosen by type; index is saved in Temp_Site and the
     * editor in Temp_BoxEdit1, so the button callbacks, which run later, find the right row.
     */
    private void Layout_Dialog(String type, int index) {
        Temp_Site = index;
        EditText BoxEdit1 = new EditText(this);
        // The height is in pixels, not dp.
        BoxEdit1.setHeight(80);
        BoxEdit1.setTextSize(18);
        BoxEdit1.setSingleLine(true);
        Temp_BoxEdit1 = BoxEdit1;
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        // An unknown type falls through the switch and shows an empty dialog.
        switch (type) {
            // ---------------------------------
            case "UpdateText": // 每个版本的升级提示
                // Shown once per new UpdateText from onCreate; the OK button only closes the
                // dialog.
                mBuilder.setTitle(getString(R.string.UpdateTitle));
                mBuilder.setMessage(getString(R.string.UpdateText));
                mBuilder.setPositiveButton(getString(R.string.OK), null);
                break;
            // ---------------------------------
            case "Help": // 功能介绍
                // The help text is followed by the same update notes that the update dialog shows.
                mBuilder.setMessage(getString(R.string.Help_Text) + "\n\n" + getString(R.string.UpdateTitle) + "：\n" + getString(R.string.UpdateText));
                mBuilder.setPositiveButton(getString(R.string.OK), null);
                break;
            // ---------------------------------
            case "Title": // 单据标题
                // The editor starts with the stored title, which is empty for unnamed lists.
                BoxEdit1.setText(TempList[Temp_Site][2]);
                mBuilder.setTitle(getString(R.string.Work_Dialog_Title));
                mBuilder.setMessage(getString(R.string.Work_Dialog_Title_Sub));
                mBuilder.setView(BoxEdit1);
                mBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed input is saved as is; an empty result makes the list unnamed
                        // again.
                        String Res = Temp_BoxEdit1.getText().toString().trim();
                        String list_index = TempList[Temp_Site][0];
                        // The counts are passed back unchanged, so only the title changes.
                        int data_size = Integer.parseInt(TempList[Temp_Site][3]);
                        int data_total_unit = Integer.parseInt(TempList[Temp_Site][4]);
                        // "Create" on an existing list_index updates that row and also stamps
                        // amd_date with the current time, so after the reload the renamed list
                        // moves to the top.
                        LoadSave_data_list("Create", list_index, Res, data_size, data_total_unit);
                        Load_TempList();
                        Layout_DataList();
                    }
                });
                mBuilder.setNegativeButton(getString(R.string.Cancel), null);
                break;
            // ---------------------------------
            case "Del":
                // The dialog title uses the same Unnamed fallback that the list shows.
                String Dcm_Title = TempList[Temp_Site][2];
                if (Dcm_Title.equals("")) {
                    Dcm_Title = getString(R.string.Unnamed);
                }
                mBuilder.setTitle(Dcm_Title);
                mBuilder.setMessage(getString(R.string.Work_Dialog_Del_Sub));
                mBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String list_index = TempList[Temp_Site][0];
                        // Deleting takes two steps: the summary row in data_list is removed, then
                        // the list's own barcode table is dropped.
                        LoadSave_data_list("Delete", list_index, "", 0, 0);
                        // The null list is never read, because only the "Create" branch uses
                        // ListData.
                        LoadSave_data_index("Delete", list_index, null);
                        Load_TempList();
                        Layout_DataList();
                    }
                });
                mBuilder.setNegativeButton(getString(R.string.Cancel), null);
                break;
        }
        mBuilder.create();
        // show() builds and displays the dialog from the builder.
        mBuilder.show();
    }

    //------------- 前端函数 -------------
    // 数据表 处理数据
    private void LoadSave_data_list(String todo, String list_index, String Title, int data_size, int data_total_unit) {
        String data_table = "data_list";
        // The database is opened outside the try and closed after it, so each call opens and
        // closes its own connection.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/" + this.getPackageName() + "/InventoryFree.db", null);
        try {
            // The schema matches Load_TempList, so whichever of the two runs first can create the
            // table.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + data_table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "list_index VARCHAR, amd_date VARCHAR, title VARCHAR, data_size INTEGER, data_total_unit INTEGER);");
            // 获取现在时间
            SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Each insert or update records the current time as amd_date, and Load_TempList sorts
            // the list by that value.
            Date NowTime = new Date();
            String NowTimeText = mFormat.format(NowTime);
            switch (todo) {
                // 创建新记录或更新原始记录数据
                case "Create":
                    // list_index is passed as a bound argument, so its characters cannot change
                    // the query.
                    Cursor cursor = db.query(data_table, new String[]{"_id",}, "list_index == ?", new String[]{list_index}, null, null, "_id");
                    int RecordCount = cursor.getCount();
                    // No match means a new list; one or more matches are all overwritten with the
                    // same values, so any duplicate rows stay identical.
                    if (RecordCount == 0) {
                        ContentValues mContentValues = new ContentValues();
                        mContentValues.put("list_index", list_index);
                        mContentValues.put("amd_date", NowTimeText);
                        mContentValues.put("title", Title);
                        mContentValues.put("data_size", data_size);
                        mContentValues.put("data_total_unit", data_total_unit);
                        db.insert(data_table, null, mContentValues);
                    } else {
                        cursor.moveToFirst();
                        for (int i = 0; i < RecordCount; i++) {
                            int Record_ID = cursor.getInt(0);
                            // 更新已存在的记录
                            ContentValues mContentValues = new ContentValues();
                            mContentValues.put("list_index", list_index);
                            mContentValues.put("amd_date", NowTimeText);
                            mContentValues.put("title", Title);
                            mContentValues.put("data_size", data_size);
                            mContentValues.put("data_total_unit", data_total_unit);
                            // Rows are updated by their _id, which comes from the query above.
                            db.update(data_table, mContentValues, "_id=" + Record_ID, null);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                    break;
                case "Delete":
                    // 删除与列表有关所有记录
                    cursor = db.query(data_table, new String[]{"_id",}, "list_index == ?", new String[]{list_index}, null, null, "_id");
                    // Every row with this list_index is removed, one _id at a time.
                    RecordCount = cursor.getCount();
                    if (RecordCount != 0) {
                        cursor.moveToFirst();
                        for (int i = 0; i < RecordCount; i++) {
                            db.delete(data_table, "_id=" + cursor.getInt(0), null);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        db.close();
    }

    // 条码单表 处理数据
    private void LoadSave_data_index(String todo, String data_table, ArrayList<String> ListData) {
        // Manages the barcode lines of one list; data_table is that list's list_index used
        // directly as a table name.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/" + this.getPackageName() + "/InventoryFree.db", null);
        try {
            // 删除现有数据表
            db.execSQL("DROP TABLE IF EXISTS " + data_table + ";");
            switch (todo) {
                // 创建新记录或更新原始记录数据
                case "Create":
                    // An empty list leaves no table, and Load_CargoList later creates an empty one
                    // when it reads the list.
                    if (!ListData.isEmpty()) {
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + data_table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, no VARCHAR, unit INTEGER);");
                        // Entries are inserted from last to first, so the last element of ListData
                        // gets the lowest _id.
                        for (int i = 0; i < ListData.size(); i++) {
                            // 分离数据
                            String EachData = ListData.get(ListData.size() - 1 - i);
                            // Each entry has the form "no^unit" and is split at the first '^', so
                            // "ABC123^4" stores no "ABC123" and unit 4.
                            String no = EachData.substring(0, EachData.indexOf("^"));
                            String unit = EachData.substring(EachData.indexOf("^") + 1);
                            ContentValues mContentValues = new ContentValues();
                            mContentValues.put("no", no);
                            // A unit that is not an integer, or an entry without '^', throws here;
                            // the catch shows the exception, and rows already inserted remain.
                            mContentValues.put("unit", Integer.parseInt(unit));
                            db.insert(data_table, null, mContentValues);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        db.close();
    }

    // ------------ 监听函数 ------------
    private OnClickListener HeaderClick = new OnClickListener() {
        // Dispatches on the id of the tapped header view.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.Create:
                    // 添加新条码单
                    Intent in1 = new Intent();
                    // Empty Index and Name values open the work screen for a new list.
                    in1.setClass(MainActivity.this, Work.class);
                    Bundle b1 = new Bundle();
                    b1.putString("Index", "");
                    b1.putString("Name", "");
                    in1.putExtras(b1);
                    startActivity(in1);
                    // finish() removes this screen from the back stack, so it is built fresh the
                    // next time it is started.
                    finish();
                    break;
                case R.id.Help:
                    // 帮助功能介绍
                    Layout_Dialog("Help", 0);
                    break;
                case R.id.Setting:
                    Intent in3 = new Intent();
                    in3.setClass(MainActivity.this, Setting.class);
                    // The settings screen also replaces this one; settings are reloaded only when
                    // this activity is created again.
                    startActivity(in3);
                    finish();
                    break;
            }
        }
    };

    // 打开条码单
    private OnClickListener DataListClick = new OnClickListener() {
        // Opens the tapped list in the work screen, passing its list_index and stored title.
        public void onClick(View v) {
            // The tag set in Layout_DataList is converted back to the TempList row index.
            int index = Integer.parseInt(String.valueOf(v.getTag()));
            Intent in = new Intent();
            in.setClass(MainActivity.this, Work.class);
            Bundle b = new Bundle();
            b.putString("Index", TempList[index][0]);
            b.putString("Name", TempList[index][2]);
            in.putExtras(b);
            startActivity(in);
            finish();
        }
    };

    // 文件导出
    private OnClickListener Click_Share = new OnClickListener() {
        // Shows the export menu for one list; the menu index chooses the action: 0 clipboard, 1
        // text share, 2 Excel, 3 CSV, 4 TXT, 5 Bluetooth print.
        public void onClick(View v) {
            int index = Integer.parseInt(String.valueOf(v.getTag()));
            // Stored so the menu callback and createReceiptData use the same row after this method
            // returns.
            Temp_Site = index;
            // The order of these six items must match the which values handled below.
            String[] SendMethod = new String[]{
                    getString(R.string.Send_Item1),
                    getString(R.string.Send_Item2),
                    getString(R.string.Send_Item3),
                    getString(R.string.Send_Item4),
                    getString(R.string.Send_Item5),
                    getString(R.string.Send_Item6)};
            // An empty title is shown as the Unnamed label in the menu title, and also in file
            // names and exported text.
            String dcm_title = TempList[Temp_Site][2];
            if (dcm_title.equals("")) {
                dcm_title = getString(R.string.Unnamed);
            }
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
            mBuilder.setTitle(dcm_title);
            // The menu callback runs after the user picks an item, using Temp_Site rather than the
            // local index.
            mBuilder.setItems(SendMethod, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 选项目的进一步处理
                    if (which != 0 && which != 1 && which != 2 && which != 3 && which != 4 && which != 5) {
                        // Any which outside 0–5 is ignored.
                        return;
                    }
                    // =========================================
                    // 设置变量
                    Boolean File_CSV = false;
                    // Only item 3 is CSV; it skips the text header and joins fields with the bare
                    // CSV separator.
                    if (which == 3) {
                        // CSV 文件
                        File_CSV = true;
                    }
                    String amd_date_Ori = TempList[Temp_Site][1];
                    // Cuts the seconds: "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd HH:mm".
                    String amd_date = amd_date_Ori.substring(0, 10) + " " + amd_date_Ori.substring(11, 16);
                    String dcm_title = TempList[Temp_Site][2];
                    String info_1 = TempList[Temp_Site][3];
                    String info_2 = TempList[Temp_Site][4];
                    if (dcm_title.equals("")) {
                        dcm_title = getString(R.string.Unnamed);
                    }
                    // Stays empty for Excel (2) and printing (5), since both read CargoList
                    // themselves.
                    String StringLine = "";
                    // 文本类输出（复制、分享、CSV、TXT）才需要组装文本
                    if (which != 2 && which != 5) {
                        // =========================================
                        // 读取条码单数据库
                        Load_CargoList(TempList[Temp_Site][0]);
                        // =========================================
                        // 非CSV且未关闭表头时添加表头信息
                        if (!File_CSV && !Setting_Text_NoHeader) {
                            // The header has the title, the date, an optional totals line and a
                            // blank line, and is added only for non-CSV output when the header
                            // setting is on.
                            StringLine = dcm_title + "\n";
                            StringLine += amd_date + "\n";
                            if (!Setting_Text_NoTotal) {
                                StringLine += getString(R.string.Text_Header_Total_1) + info_1 + getString(R.string.Text_Header_Total_2) + " , " + getString(R.string.Text_Header_Total_3) + " " + info_2 + "\n";
                            }
                            StringLine += "\n";
                        }
                        // =========================================
                        // 添加条码单数据
                        for (int u = 0; u < CargoList.length; u++) {
                            // CargoList must already be loaded for this list; Load_CargoList runs
                            // just before this block.
                            String no = CargoList[u][0];
                            String unit = CargoList[u][1];
                            // CSV joins with the bare separator, "A1,2", while text pads it with
                            // spaces, "A1 , 2" for no "A1", unit 2 and separator ",".
                            if (File_CSV) {
                                // csv文件
                                StringLine += no + Setting_CSV_Format + unit;
                            } else {
                                StringLine += no + " " + Setting_Text_Format + " " + unit;
                            }
                            // A newline goes between lines only, so the text never ends with a
                            // newline.
                            if (u < CargoList.length - 1) {
                                StringLine += "\n";
                            }
                        }
                    }
                    // Each case uses StringLine, the file path or the printer as its output.
                    switch (which) {
                        case 0:
                            // Replaces the clipboard contents with the assembled text.
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(StringLine);
                            Toast.makeText(MainActivity.this, getString(R.string.Msg_Clipboard), Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            // 分享
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // Sends the text with the title as subject; no file is created.
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, dcm_title);
                            intent.putExtra(Intent.EXTRA_TEXT, StringLine);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(intent, getString(R.string.Msg_Share_Text)));
                            break;
                        case 2: // Excel
                            // File names use "<title> yyyy-MM-dd HHmm.xls", with the colon removed
                            // from the time.
                            String Excel_Time = amd_date_Ori.substring(0, 10) + " " + amd_date_Ori.substring(11, 16);
                            Excel_Time = Excel_Time.replace(":", "");
                            String Excel_File = dcm_title + " " + Excel_Time + ".xls";
                            // Characters not allowed in file names (\ / : * ? < >) are stripped,
                            // so a title "Shelf/1" becomes "Shelf1".
                            Excel_File = Excel_File.replace("\\", "");
                            Excel_File = Excel_File.replace("/", "");
                            Excel_File = Excel_File.replace(":", "");
                            Excel_File = Excel_File.replace("*", "");
                            Excel_File = Excel_File.replace("?", "");
                            Excel_File = Excel_File.replace("<", "");
                            Excel_File = Excel_File.replace(">", "");
                            try {
                                // Nothing is written unless external storage is mounted; otherwise
                                // a message is shown.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    // Exports go to a folder named by the Export_Path resource
                                    // under Download, created on first use.
                                    File mExcelPath_Dir = new File(Environment.getExternalStorageDirectory() + "/Download/" + getString(R.string.Export_Path));
                                    if (!mExcelPath_Dir.exists()) {
                                        mExcelPath_Dir.mkdirs();
                                    }
                                    // An existing file with the same name is overwritten.
                                    String mExcelPath = mExcelPath_Dir + "/" + Excel_File;
                                    // Loaded here because the text-building step above is skipped
                                    // for Excel.
                                    Load_CargoList(TempList[Temp_Site][0]);
                                    // The workbook stays in memory until write() and close()
                                    // below.
                                    WritableWorkbook wwb = Workbook.createWorkbook(new File(mExcelPath));
                                    WritableSheet ws = wwb.createSheet("Sheet1", 0);
                                    // =======================================================
                                    ws.setColumnView(0, 20);
                                    // Column widths are in characters: 20 for the barcode column,
                                    // 7 for the unit column.
                                    ws.setColumnView(1, 7);
                                    // Format 1 (green, centered) is used for captions; format 2
                                    // (green, right-aligned) for the footer total.
                                    WritableCellFormat cellFormat_1 = new WritableCellFormat();
                                    cellFormat_1.setBackground(jxl.write.Colour.SEA_GREEN);
                                    cellFormat_1.setAlignment(jxl.format.Alignment.CENTRE);
                                    // Right alignment for the numeric footer total.
                                    WritableCellFormat cellFormat_2 = new WritableCellFormat();
                                    cellFormat_2.setBackground(jxl.write.Colour.SEA_GREEN);
                                    cellFormat_2.setAlignment(jxl.format.Alignment.RIGHT);
                                    // =======================================================
                                    int Excel_Record = 0;
                                    // Excel_Record is the next free row; with the header on, rows
                                    // 0–2 are title, date plus line count, and column captions,
                                    // and the data starts at row 3.
                                    if (!Setting_Excel_NoHeader) {
                                        // Labels are text cells placed at (column, row).
                                        ws.addCell(new Label(0, Excel_Record, dcm_title));
                                        Excel_Record += 1;
                                        ws.addCell(new Label(0, Excel_Record, amd_date));
                                        ws.addCell(new Label(1, Excel_Record, getString(R.string.Excel_Header_Total_1) + info_1 + getString(R.string.Excel_Header_Total_2)));
                                        Excel_Record += 1;
                                        // =======================================================
                                        if (Setting_Excel_NoText.trim().equals("")) {
                                            // A custom caption from settings replaces the default
                                            // caption unless it is blank or only whitespace.
                                            ws.addCell(new Label(0, Excel_Record, getString(R.string.Excel_Header_No), cellFormat_1));
                                        } else {
                                            ws.addCell(new Label(0, Excel_Record, Setting_Excel_NoText, cellFormat_1));
                                        }
                                        // =======================================================
                                        if (Setting_Excel_UnitText.trim().equals("")) {
                                            ws.addCell(new Label(1, Excel_Record, getString(R.string.Excel_Header_Unit), cellFormat_1));
                                        } else {
                                            ws.addCell(new Label(1, Excel_Record, Setting_Excel_UnitText, cellFormat_1));
                                        }
                                        Excel_Record += 1;
                                    }
                                    // =======================================================
                                    for (int u = 0; u < CargoList.length; u++) {
                                        // Each unit is written as a number cell so spreadsheet
                                        // formulas can use it; a non-numeric unit throws and
                                        // aborts the export.
                                        String no = CargoList[u][0];
                                        // Units are read back from the string form that
                                        // Load_CargoList stored.
                                        int unit = Integer.parseInt(CargoList[u][1]);
                                        ws.addCell(new Label(0, Excel_Record, no));
                                        // jxl.write.Number is written out in full because
                                        // java.lang.Number would otherwise be meant.
                                        ws.addCell(new jxl.write.Number(1, Excel_Record, unit));
                                        Excel_Record += 1;
                                    }
                                    // The footer total is the stored data_total_unit, info_2, not
                                    // a sum of the rows written above.
                                    if (!Setting_Excel_NoFooter) {
                                        // =======================================================
                                        ws.addCell(new Label(0, Excel_Record, getString(R.string.Excel_Footer_Total), cellFormat_1));
                                        // =======================================================
                                        ws.addCell(new jxl.write.Number(1, Excel_Record, Integer.parseInt(info_2), cellFormat_2));
                                    }
                                    // write() must come before close(), and the file must be
                                    // complete before sharing, so the share step comes last.
                                    wwb.write();
                                    wwb.close();
                                    // Offers the finished file to other apps through the chooser.
                                    shareFile(MainActivity.this, new File(mExcelPath), getString(R.string.Msg_Share_File));
                                } else {
                                    Toast.makeText(MainActivity.this, getString(R.string.Msg_NoSDCard), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 3:
                        case 4:
                            // TXT CSV 导出到指定文件夹
                            String SaveFile = (dcm_title + " " + amd_date).replace("\\", "").replace("/", "").replace(":", "").replace("*", "").replace("?", "").replace("<", "").replace(">", "");
                            // CSV (3) gets .csv and TXT (4) gets .txt; both contain the StringLine
                            // assembled above.
                            if (File_CSV) {
                                SaveFile = SaveFile + ".csv";
                            } else {
                                SaveFile = SaveFile + ".txt";
                            }
                            try {
                                // Uses the same mounted-storage check and export folder as the
                                // Excel branch.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    File mCSV_Dir = new File(Environment.getExternalStorageDirectory() + "/Download/" + getString(R.string.Export_Path));
                                    if (!mCSV_Dir.exists()) {
                                        mCSV_Dir.mkdirs();
                                    }
                                    // The name keeps "HHmm" with the colon stripped, the same as
                                    // the Excel file name.
                                    String mCSV = mCSV_Dir + "/" + SaveFile;
                                    // append=false truncates any existing file of the same name.
                                    FileWriter fw = new FileWriter(mCSV, false);
                                    BufferedWriter bw = new BufferedWriter(fw);
                                    bw.write(StringLine);
                                    bw.close();
                                    // The writer is closed before sharing, so the file is complete
                                    // on disk.
                                    shareFile(MainActivity.this, new File(mCSV), getString(R.string.Msg_Share_File));
                                } else {
                                    Toast.makeText(MainActivity.this, getString(R.string.Msg_NoSDCard), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 5:
                            // 蓝牙打印
                            if (Setting_Bluetooth_Target.equals("")) {
                                // Printing needs a target saved in settings; without one, only an
                                // error message is shown.
                                Toast.makeText(MainActivity.this, getString(R.string.Bluetooth_Err_NoTarget), Toast.LENGTH_LONG).show();
                            } else {
                                // The return value is not checked here; each failure step shows
                                // its own message or returns quietly.
                                runPrintReceiptSequence();
                            }
                            break;
                    }
                }
            });
            mBuilder.create();
            mBuilder.show();
        }
    };

    // 删除按钮
    private OnClickListener Click_Del = new OnClickListener() {
        // Asks for confirmation before deleting; the actual deletion runs in the dialog's OK
        // callback.
        public void onClick(View v) {
            // The tag holds the row index set in Layout_DataList.
            int index = Integer.parseInt(String.valueOf(v.getTag()));
            Layout_Dialog(
                    "Del", index);
        }
    };

    // 长按修改标题动作
    private OnLongClickListener DataListLongClick = new OnLongClickListener() {
        // A long press on either line of an entry opens the rename dialog.
        public boolean onLongClick(View v) {
            int index = Integer.parseInt(String.valueOf(v.getTag()));
            Layout_Dialog(
                    "Title", index);
            // Returning true consumes the long press, so the normal click (open list) does not
            // also fire.
            return true;
        }
    };

    /**
     * Only delegates to the superclass; Android calls this only for configuration changes that the
     * manifest declares the activity handles itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /////////////////////// 蓝牙打印进程 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int DISCONNECT_INTERVAL = 500;//millseconds

    /**
     * Runs the print steps in order; each failing step ends the sequence, and after a build or
     * send failure the printer object is discarded. On success mPrinter stays set until the print
     * result arrives in onPtrReceive, which disconnects it on a worker thread, retrying every
     * DISCONNECT_INTERVAL milliseconds while the printer is busy.
     */
    private boolean runPrintReceiptSequence() {
        if (!initializeObject()) {
            return false;
        }

        if (!createReceiptData()) {
            finalizeObject();
            return false;
        }

        if (!printData()) {
            finalizeObject();
            return false;
        }

        return true;
    }

    /**
     * Queues every print command in mPrinter's buffer for the row Temp_Site; nothing reaches the
     * printer until printData calls sendData. Any SDK exception returns false.
     */
    private boolean createReceiptData() {
        // textData is reused for each section and cleared after each addText.
        StringBuilder textData = new StringBuilder();

        // Requires initializeObject to have succeeded.
        if (mPrinter == null) {
            return false;
        }

        try {
            // Chooses the simplified or traditional Chinese text language from a localized
            // resource string.
            if (getString(R.string.Bluetooth_Lang).equals("CN")) {//中文
                mPrinter.addTextLang(Printer.LANG_ZH_CN);
            } else {
                mPrinter.addTextLang(Printer.LANG_ZH_TW);
            }
            // Center alignment is set once and applies to every section below.
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);

            // 设置变量
            String amd_date_Ori = TempList[Temp_Site][1];
            // The date is cut to "yyyy-MM-dd HH:mm", the same as in the other exports.
            String amd_date = amd_date_Ori.substring(0, 10) + " " + amd_date_Ori.substring(11, 16);
            String dcm_title = TempList[Temp_Site][2];
            String info_2 = TempList[Temp_Site][4];

            //读取数据库：条码
            Load_CargoList(TempList[Temp_Site][0]);

            // Section 1 软件名
            textData.append(getString(R.string.Bluetooth_PrintAPPName));
            // Section 1 prints the app name, followed by one fed line.
            mPrinter.addText(textData.toString());
            // Clearing textData keeps text from one section out of the next.
            textData.delete(0, textData.length());
            mPrinter.addFeedLine(1);
            // Section 2 公司名称
            if (!Setting_Bluetooth_INCName.equals("")) {
                // The company name from settings is printed at double width and height, and is
                // skipped when blank.
                String InCorpus = Setting_Bluetooth_INCName;
                // The size is reset to 1x1 right after, so only this text is enlarged.
                mPrinter.addTextSize(2, 2);
                textData.append(InCorpus);
                mPrinter.addText(textData.toString());
                textData.delete(0, textData.length());
                mPrinter.addTextSize(1, 1);
                mPrinter.addFeedLine(2);
            }
            // Section 3 时间
            textData.append(amd_date);
            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());
            mPrinter.addFeedLine(1);
            // Section 4 单号
            if (!dcm_title.equals("")) {
                // A non-empty title is printed at double width; unnamed lists skip this section.
                mPrinter.addTextSize(2, 1);
                textData.append(dcm_title);
                mPrinter.addText(textData.toString());
                textData.delete(0, textData.length());
                mPrinter.addTextSize(1, 1);
                mPrinter.addFeedLine(1);
            }
            // Section 5 表头
            String TitleText =
                    F_Text_Length("", 2, "") +
                            F_Text_Length("#", 4, "") +
                            F_Text_Length("Barcode", 30, "") +
                            F_Text_Length("", 1, "") +
                            F_Text_Length(info_2, 5, "");
            // The column widths 2+4+30+1+5 add up to 42, the same as the dash line, so every line
            // has the same width; the header's last column shows the total unit count in place of
            // a caption.
            String SingleLine =
                    F_Text_Length("", 42, "-");
            // -----------------------------------------------
            // V-- 表头上方数据 --V
            String StringLine2 = TitleText + "\n";
            // The header is followed by a dash rule on its own line.
            StringLine2 += SingleLine;
            StringLine2 += "\n";
            // ^-- 表头以下数据 --^
            for (int u = 0; u < CargoList.length; u++) {
                // Each line is numbered from 1; F_Text_Length truncates barcodes wider than 30
                // width units, so the unit column stays aligned.
                String no = CargoList[u][0];
                String unit = CargoList[u][1];
                StringLine2 +=
                        F_Text_Length("", 2, "") +
                                F_Text_Length(String.valueOf(u + 1), 4, "") +
                                F_Text_Length(no, 30, "") +
                                F_Text_Length("", 1, "") +
                                F_Text_Length(unit, 5, "");
                // A newline goes between lines, with one more after the loop, so the closing rule
                // starts on its own line.
                if (u < CargoList.length - 1) {
                    StringLine2 += "\n";
                }
            }
            // The newline that ends the last data line.
            StringLine2 += "\n";
            // -----------------------------------------------
            StringLine2 +=
                    F_Text_Length("", 42, "-");
            // Section 6 打印表格详细内容
            textData.append(StringLine2);
            // Section 6 sends the header, the lines and both rules as one text command.
            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());
            mPrinter.addFeedLine(1);
            // Section 7 底部统计
            String FooterText =
                    F_Text_Length("", 37, "") +
                            F_Text_Length(info_2, 5, "");
            // The footer is 37 spaces plus the 5-wide total, so the total lines up under the unit
            // column; it is printed at double height.
            mPrinter.addTextSize(1, 2);
            textData.append(FooterText);
            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());
            // The size is reset so later text prints normally.
            mPrinter.addTextSize(1, 1);
            mPrinter.addFeedLine(1);
            // ...... Bottom
            mPrinter.addFeedLine(2);
            // The cut command is queued after a two-line feed.
            mPrinter.addCut(1);
            // True means only that all commands were queued; printing has not happened yet.
            return true;
        } catch (Exception e) {
            // Any exception while queuing reports failure, and the caller then discards the
            // printer.
            return false;
        }
    }

    /**
     * Connects, then sends the queued buffer; the print result arrives later through onPtrReceive.
     * Each failure clears the buffer so the queued commands are not sent later.
     */
    private boolean printData() {
        if (mPrinter == null) {
            return false;
        }

        // A failed connection has already shown its own message in connectPrinter.
        if (!connectPrinter()) {
            mPrinter.clearCommandBuffer();
            return false;
        }

        try {
            // sendData returns once the job is handed off; completion is reported through the
            // listener set in initializeObject.
            mPrinter.sendData(Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            // After a send failure the connection opened above is closed, ignoring errors, because
            // no receive callback will come to do it.
            mPrinter.clearCommandBuffer();
            Toast.makeText(this, "2 "+e.toString(), Toast.LENGTH_LONG).show();

            try {
                mPrinter.disconnect();
            } catch (Exception ex) {
                // Do nothing
            }

            return false;
        }

        // Success leaves the printer connected; onPtrReceive disconnects it.
        return true;
    }

    /**
     * Creates a new Printer each run and registers this activity for results; on failure it
     * returns false with mPrinter left as it was.
     */
    private boolean initializeObject() {
        try {
            // Uses mContext, set in findViews, as the SDK context.
            mPrinter = new Printer(0, 2, mContext);
        } catch (Exception e) {
            Toast.makeText(this, "3 "+e.toString(), Toast.LENGTH_LONG).show();
            return false;
        }

        // Without this listener onPtrReceive would never run, and the printer would stay
        // connected.
        mPrinter.setReceiveEventListener(this);

        return true;
    }

    /**
     * Drops the current printer object; safe to call when none exists.
     */
    private void finalizeObject() {
        if (mPrinter == null) {
            return;
        }

        // The buffer is cleared and the listener removed before the reference is dropped, so no
        // queued commands or callbacks outlive it.
        mPrinter.clearCommandBuffer();

        mPrinter.setReceiveEventListener(null);

        mPrinter = null;
    }

    /**
     * Connects to the target saved in settings with the SDK's default timeout parameter.
     */
    private boolean connectPrinter() {
        if (mPrinter == null) {
            return false;
        }

        try {
            // Setting_Bluetooth_Target is the address string saved in settings; an empty one is
            // turned away earlier in Click_Share.
            mPrinter.connect(Setting_Bluetooth_Target, Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.Bluetooth_Err_NoConnect), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Runs on a worker thread started by onPtrReceive, since it may sleep between retries.
     */
    private void disconnectPrinter() {
        if (mPrinter == null) {
            return;
        }

        // Repeats until disconnect succeeds or fails with anything other than ERR_PROCESSING.
        while (true) {
            try {
                mPrinter.disconnect();
                break;
            } catch (final Exception e) {
                // Only Epos2Exception carries an SDK status that can mean the printer is still
                // busy.
                if (e instanceof Epos2Exception) {
                    // 打印机仍在处理时稍后重试
                    if (((Epos2Exception) e).getErrorStatus() == Epos2Exception.ERR_PROCESSING) {
                        // Waits DISCONNECT_INTERVAL (500 ms) and tries again while the printer is
                        // still processing.
                        try {
                            Thread.sleep(DISCONNECT_INTERVAL);
                        } catch (Exception ex) {
                        }
                        continue;
                    }

                    // Toasts are posted to the UI thread because this method runs off it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public synchronized void run() {
                            Toast.makeText(MainActivity.this, "5 "+e.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public synchronized void run() {
                            Toast.makeText(MainActivity.this, "6 "+e.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // Any error other than busy stops the retries after it is reported.
                break;
            }
        }

        // Clears any commands still queued once disconnection has been attempted.
        mPrinter.clearCommandBuffer();
    }

    /**
     * Called by the SDK when a print job finishes, whatever the result code; it moves to the UI
     * thread, which then starts a background thread for the blocking disconnect.
     */
    @Override
    public void onPtrReceive(final Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
        runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                // A separate thread keeps disconnectPrinter's retry sleeps off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        disconnectPrinter();
                    }
                }).start();
            }
        });
    }

    //====================== 自定义函数 ================================
    private String F_Text_Length_OLD(String str, int length, String replace) {
        // Pads or truncates by character count; an empty replace means a space, for example ("AB",
        // 4, "") gives "AB  ".
        if (replace.equals("")) {
            replace = " ";
        }
        int NowLength = str.length();
        if (NowLength > length) {
            // Truncating then trimming can leave the string shorter than length, so the padding
            // step after this re-measures it.
            str = str.substring(0, length).trim();
        }
        NowLength = str.length();
        // Appends replace once for each missing character.
        if (NowLength < length) {
            for (int id = 0; id < length - NowLength; id++) {
                str = str + replace;
            }
        }
        return str;
    }

    // 按打印宽度截断或补齐字符串，多字节字符按2.4个宽度计算
    private String F_Text_Length(String str, int length, String replace) {
        // Fits a string to a printed width, counting each character whose default-charset encoding
        // (UTF-8 on Android) takes two or more bytes as 2.4 units and every other character as 1;
        // an empty replace pads with spaces.
        if (replace.equals("")) {
            replace = " ";
        }
        // -----------------------------------------
        Float mTextLength;
        // NowLength is the measured width rounded down to an int.
        int NowLength;
        // -----------------------------------------
        mTextLength = Float.parseFloat("0");
        // Each character is trimmed before measuring, so a space becomes empty, has fewer than 2
        // bytes and counts 1.
        for (int i = 0; i < str.length(); i++) {
            String temp = str.substring(i, i + 1).trim();
            // For example "ab" followed by two CJK characters measures 1+1+2.4+2.4 = 6.8, which
            // rounds down to 6.
            if (temp.getBytes().length >= 2) {
                mTextLength += Float.parseFloat("2.4");
            } else {
                mTextLength = mTextLength + 1;
            }
        }
        // Rounding down lets a fractional overflow pass, so 4.8 counts as 4.
        NowLength = mTextLength.intValue();
        // Drops the last character (then trims) and re-measures until the width fits; "ABCDEFG" at
        // length 5 becomes "ABCDE".
        while (NowLength > length) {
            // Trimming can also remove spaces that the cut leaves at the end, so the result may be
            // narrower than length.
            str = str.substring(0, str.length() - 1).trim();
            mTextLength = Float.parseFloat("0");
            for (int i = 0; i < str.length(); i++) {
                String temp = str.substring(i, i + 1).trim();
                if (temp.getBytes().length >= 2) {
                    mTextLength += Float.parseFloat("2.4");
                } else {
                    mTextLength = mTextLength + 1;
                }
            }
            NowLength = mTextLength.intValue();
            if (NowLength <= length) {
                break;
            }
        }
        // =============== 最终长度处理 ===========
        mTextLength = Float.parseFloat("0");
        // Re-measured here because the string may have changed in the loop above.
        for (int i = 0; i < str.length(); i++) {
            String temp = str.substring(i, i + 1).trim();
            if (temp.getBytes().length >= 2) {
                mTextLength += Float.parseFloat("2.4");
            } else {
                mTextLength = mTextLength + 1;
            }
        }
        NowLength = mTextLength.intValue();
        // Pads up to length with one replace per missing unit; the 6-unit example at length 10
        // gets 4 spaces.
        if (NowLength < length) {
            for (int id = 0; id < length - NowLength; id++) {
                str = str + replace;
            }
        }
        // With the default space, the result measures exactly length units unless a 2.4-unit
        // character leaves a fraction.
        return str;
    }
}

/*
 * Reads settings from resource values whose names start with "@FIHCDA@" and applies them to the
 * device. Each handled intent first runs setDateTime, which parses a settings XML string and
 * applies time zone, locale, date and time, and automatic time. It then runs
 * SetDefaultWallPaperFromCDA, which parses a separate wallpaper XML string and sets the entry
 * marked as default. The wallpaper step runs at most once: a static flag blocks repeats within the
 * process, and a marker file blocks them after a restart.
 */
package com.android.DateTimeSetup;

import android.app.ActivityManagerNative;
import android.app.AlarmManager;
import android.app.IActivityManager;
import android.app.IntentService;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SetDateTimeService extends IntentService {
    /**
     * Tag names in the settings XML; each value is the text of the first child of the first
     * element with that tag.
     */
    private String DEF_SET_DATE_YEAR = "set-date-year";
    private String DEF_SET_DATE_MONTH = "set-date-month";
    private String DEF_SET_DATE_DAY = "set-date-day";
    private String DEF_SET_TIME_HOUR = "set-time-hour";
    private String DEF_SET_TIME_MIN = "set-time-min";

    private String DEF_SELECT_LOCALE = "select-locale";
    private String DEF_TIME_ZONE = "select-time-zone";
    private String DEF_AUTO_TIME = "automatic";


    /**
     * The wallpaper XML must have wallpaper-list as its first element, and a wallpaper element
     * whose "default" attribute is "true" marks the chosen entry.
     */
    private static final String TAG_WALLPAPERLIST  = "wallpaper-list";
    private static final String TAG_WALLPAPER  = "wallpaper";
    private static final String TAG_ATTRIBUTE  = "default";


    private static final String TAG = "SetDateTimeService";

    /**
     * Resource name whose value holds the wallpaper XML string.
     */
    private static final String CDA_TAG_WALLPAPER   = "@FIHCDA@getWallpaper";

    /**
     * Directory prefix; the wallpaper file name read from the XML is appended to it.
     */
    private String HiddenWallpaperPath = "/hidden/data/CDA/content/wallpaper/";

    /**
     * Marker file; once it exists, SetDefaultWallPaperFromCDA does nothing, even after the process
     * restarts.
     */
    private String EverSetDefaultWallpaperPath = "/data/data/com.android.datetimesetup/files/DefaultWallpaper.txt";


    /**
     * Set to true as soon as a default wallpaper entry is found, and never reset, so later calls
     * in the same process skip the wallpaper step.
     */
    private static boolean checkDefaultWallpaper = false;
    private static String defaultWallpaperPath;




    /**
     * Calls the super IntentService(String) constructor with a name for the worker thread.
     */
    public SetDateTimeService() {
        // TAG also names the IntentService worker thread.
        super(TAG);
    }

    /**
     * Returning null means the service cannot be bound; it only runs through startService.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "Service Started.. ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Service Destroyed.. ");
    }

    /*
     * Handle the IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; date and time are applied before the
        // wallpaper on every intent.
        Log.i(TAG, "onHandleIntent()");
        setDateTime();
        SetDefaultWallPaperFromCDA();
    }


    private void setDateTime() {
        Log.i(TAG, "onCreate");
        Log.d(TAG, "SystemProperties backup.wallpaper= "+SystemProperties.get("backup.wallpaper","0"));
        // A value of 1 is reset to 0, so that branch is taken once per setting of the property;
        // any other number only logs.
        if(Integer.parseInt(SystemProperties.get("backup.wallpaper","0")) != 1){
            Log.i(TAG, "Do nothing");
        }
        else{
            Log.d(TAG, "Backup wallpaper from server -- DateTimeSetup");
            SystemProperties.set("backup.wallpaper", "0");
        }

        TypedValue val = new TypedValue();
        TypedValue isCDAUpdate = new TypedValue();
        String xmlstr = "";
        boolean mReadFromCDA = false;
        Element root = null;

        Resources r = this.getResources();

        Log.i(TAG, "Start SetDateTimeFromCDA");
        try {
            // The settings XML is fetched only when isCDAUpdate reads "true"; otherwise, or if a
            // lookup throws, xmlstr stays empty and every later step is skipped.
            r.getValue("@FIHCDA@isCDAUpdate", isCDAUpdate, false);
            if(isCDAUpdate.coerceToString().equals("true")) {
                r.getValue("@FIHCDA@getSettings", val, false);
                xmlstr = val.coerceToString().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "read Data From CDA!!");

        }

        // mReadFromCDA gates the four steps below, and a parse failure turns it back to false.
        if((xmlstr != null) && (xmlstr != "")) {
            try {
                mReadFromCDA = true;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder CDAdb = dbf.newDocumentBuilder();
                root = CDAdb.parse(new InputSource(new StringReader(xmlstr))).getDocumentElement();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "null != xmlstr ");
                mReadFromCDA = false;
            }
        }

        // Each step has its own try block, so a missing tag makes item(0) return null and the
        // resulting exception skips only that step.
        if((true == mReadFromCDA)) {
            try {
                String mTimeZone = root.getElementsByTagName(DEF_TIME_ZONE).item(0).getFirstChild().getNodeValue();
                AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                alarm.setTimeZone(mTimeZone);
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.e(TAG, "Set TimeZone failed!");
            }
        }

        if((true == mReadFromCDA)) {
            try {
                String mLocaleString = root.getElementsByTagName(DEF_SELECT_LOCALE).item(0).getFirstChild().getNodeValue();
                IActivityManager am = ActivityManagerNative.getDefault();
                Configuration config = am.getConfiguration();
                String language = null,country = null;
                Locale mLocale = null;

                String product_language = SystemProperties.get("ro.product.locale.language");
                String product_region = SystemProperties.get("ro.product.locale.region");
                Log.e(TAG, "ro.product.locale.language = " + product_language);
                Log.e(TAG, "ro.product.locale.region = " + product_region);
                // A five-character string such as "en_US" splits into language "en" and country
                // "US" (characters 3 and 4). Any other length keeps only the first two characters,
                // e.g. "fr" gives "fr". A string shorter than two characters throws and lands in
                // the catch.
                if(mLocaleString.length()==5){
                language = mLocaleString.substring(0, 2) ;
                country = mLocaleString.substring(3,5);
                mLocale = new Locale(language,country);
                Log.e(TAG, "language = " + language);
                Log.e(TAG, "country = " + country);
                }else{
                    language = mLocaleString.substring(0, 2) ;
                    mLocale = new Locale(language);
                    Log.e(TAG, "language = " + language);
                }
                // The configuration changes only when the language differs from
                // ro.product.locale.language. With product language "en", "en_GB" leaves the
                // configuration unchanged, while "de_DE" switches it.
                if(!language.equals(product_language)){
                    config.locale = mLocale;
                    config.userSetLocale = true;
                    am.updateConfiguration(config);
                }
                Log.i(TAG, "Set Locale Successfully");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Set Locale failed!");
            }
        }

        // These persisted locale values are only logged.
        String persist_language = SystemProperties.get("persist.sys.language");
        String persist_country = SystemProperties.get("persist.sys.country");
        Log.e(TAG, "persist.sys.language = " + persist_language);
        Log.e(TAG, "persist.sys.country = " + persist_country);

        if((true == mReadFromCDA)) {
            try {
                // Accepted years, inclusive.
                final int valid_year=1980;
                final int valid_max_year=2036;
                String mYear = root.getElementsByTagName(DEF_SET_DATE_YEAR).item(0).getFirstChild().getNodeValue();
                String mMonth = root.getElementsByTagName(DEF_SET_DATE_MONTH).item(0).getFirstChild().getNodeValue();
                String mDay = root.getElementsByTagName(DEF_SET_DATE_DAY).item(0).getFirstChild().getNodeValue();
                String mHour = root.getElementsByTagName(DEF_SET_TIME_HOUR).item(0).getFirstChild().getNodeValue();
                String mMin = root.getElementsByTagName(DEF_SET_TIME_MIN).item(0).getFirstChild().getNodeValue();

                // getInstance starts from the current time, so seconds and milliseconds are kept
                // from now; only the five parsed fields are replaced.
                Calendar c = Calendar.getInstance();

                c.set(Calendar.YEAR, Integer.parseInt(mYear));
                c.set(Calendar.MONTH, Integer.parseInt(mMonth));
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(mDay));
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mHour));
                c.set(Calendar.MINUTE, Integer.parseInt(mMin));

                long when = c.getTimeInMillis();
                int int_year = Integer.parseInt(mYear);
                // The clock is set only when the time in seconds fits in an int and the year is in
                // range. For example, year 2040 is skipped but still logged below.
                if (when / 1000 < Integer.MAX_VALUE &&
                     int_year >= valid_year && int_year <= valid_max_year)
                {
                    boolean isSuccess = SystemClock.setCurrentTimeMillis(when);
                    Log.i(TAG,"set system time success or not: " + isSuccess);
                }
                Log.i(TAG,"Set Time and Date: Year=" + mYear + " Month=" + mMonth + " Day=" + mDay + " Hour=" + mHour + " Min=" + mMin);
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.e(TAG, "Set Time and Date failed!");
            }
        }

        if((true == mReadFromCDA)) {
            try {
                // "true" stores 1; any other text stores 0, so the setting is always overwritten
                // when the tag is present.
                String mAutoTime = root.getElementsByTagName(DEF_AUTO_TIME).item(0).getFirstChild().getNodeValue();
                boolean autoEnabled = false;
                if(mAutoTime.equals("true")) {
                    autoEnabled = true;
                    Settings.System.putInt(this.getContentResolver(), Settings.System.AUTO_TIME, autoEnabled ? 1 : 0);
                }
                Settings.System.putInt(this.getContentResolver(), Settings.System.AUTO_TIME, autoEnabled ? 1 : 0);
                Log.i(TAG, "Set Automatic time success  Final Automatic="+autoEnabled);
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.e(TAG, "Set Automatic time failed!");
            }
        }
    }


    /**
     * Returns true only when this call set the wallpaper.
     */
    public boolean SetDefaultWallPaperFromCDA() {
        Log.d(TAG, "Set Default wallpaper from CDA");
        TypedValue isCDA = new TypedValue();
        TypedValue contentCDA = new TypedValue();
        boolean isCDAValid = false;
        String xmlstr = "";
        boolean mReadFromCDA = false;

        // Skipped once a default has been found in this process or the marker file exists.
        if(!checkDefaultWallpaper&&!(new File(EverSetDefaultWallpaperPath)).exists()){

            Resources r = this.getResources();
            try {
                // isCDAValid must read "true" for the wallpaper XML to be fetched, and isCDAUpdate
                // must also read "true" for it to be used.
                r.getValue("@FIHCDA@isCDAValid", isCDA, false);
                if(isCDA.coerceToString().equals("true")) {
                    r.getValue(CDA_TAG_WALLPAPER, contentCDA, false);
                    xmlstr = contentCDA.coerceToString().toString();
                    isCDAValid = true;
                }
                Log.d(TAG,"isCDAValid(): "+isCDAValid);

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                r.getValue("@FIHCDA@isCDAUpdate", isCDA, false);
                if(isCDA.coerceToString().equals("true")) {
                    mReadFromCDA = true;
                }
                Log.d(TAG, "isCDAUpdate(): "+mReadFromCDA);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only do this when we get wallpaper info from CDA
            if((xmlstr != null) && (xmlstr != "")&&mReadFromCDA) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(xmlstr));
                    // beginDocument throws when the first start tag is not wallpaper-list, which
                    // jumps to the catch before any DOM parsing.
                    XmlUtils.beginDocument(parser, TAG_WALLPAPERLIST);
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                    DocumentBuilder db;
                    db = dbf.newDocumentBuilder();
                    Element root = db.parse(new InputSource(new StringReader(xmlstr))).getDocumentElement();
                    // getElementsByTagName searches all descendants, so nested wallpaper elements
                    // appear in this list too.
                    NodeList wallpaperList = root.getElementsByTagName(TAG_WALLPAPER);
                    int wallpaperListLen = wallpaperList.getLength();
                    for(int i =0; i < wallpaperListLen; i++) {
                        Element currentNode = (Element) wallpaperList.item(i);
                        // The first element whose default attribute is "true" wins. Its file name
                        // is the text of its first nested wallpaper element, e.g. "a.jpg" becomes
                        // HiddenWallpaperPath + "a.jpg".
                        if(currentNode.hasAttribute(TAG_ATTRIBUTE)) {
                            String value = currentNode.getAttributeNode(TAG_ATTRIBUTE).getNodeValue();
                            if(value.equals("true")) {
                                // The flag is set before the bitmap is decoded, so a later failure
                                // still stops retries in this process.
                                checkDefaultWallpaper = true;
                                String wallpaperName = currentNode.getElementsByTagName(TAG_WALLPAPER).item(0).getFirstChild().getNodeValue();
                                defaultWallpaperPath = HiddenWallpaperPath + wallpaperName;
                                WallpaperManager wpm = WallpaperManager.getInstance(this);
                                Bitmap bmp = BitmapFactory.decodeFile(defaultWallpaperPath);
                                // After the bitmap is applied, the marker file is created so later
                                // runs skip this method entirely.
                                wpm.setBitmap(bmp);
                                (new File(EverSetDefaultWallpaperPath)).createNewFile();
                                Log.d(TAG, "Set Default wallpaper from CDA");
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }   // end catch

            }


        }

        // Reached when the step is skipped, no entry is marked default, or an exception is caught.
        return false;
    }


}

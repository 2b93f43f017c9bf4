/*
 * Holds the app's shared constants: server endpoints grouped by purpose, preference file and key
 * names, dialog IDs, data-type codes, language codes and registration keys. Nothing here is
 * computed; other classes read these values directly, and the type codes and quake URLs also serve
 * as case labels in Utilities.getTypeResource.
 */
package com.velrano.wmapp.utils;

public class Constant {
    //  Pointer
    public static final String VERSION_URL = "http://forecast.example/wmo_data/google_map/weather_forecasting/messages/Androidversion.txt";
    public static final String WMO_POINTER = "http://forecast.example/wmo_data/google_map/weather_forecasting/dbs/db_list";
    public static final String WMO_ASIA_LONG_TERM_POINTER = "http://www.forecast.example/wmo_data/google_map/weather_forecasting/dbs/db_list_d1_long";
    public static final String WMO_EUROPE_LONG_TERM_POINTER = "http://forecast.example/wmo_data/google_map/weather_forecasting/dbs/db_list_europe";
    public static final String APP_VERSION_POINTER = "http://forecast.example/wmo_data/google_map/weather_forecasting/messages/Androidversion2.txt";
    public static final String ANNOUNCE_URL = "http://forecast.example/wmo_data/google_map/weather_forecasting/messages/android/en_message.txt";

    //  Core Service
    public static final String WMO_URL = "http://www.forecast.example/wmo_data/google_map/weather_forecasting/";
    public static final String WMO_MILLIMETER_URL = "http://forecast.example/wmo_data/google_map/amp_retrievals/";
    public static final String WMO_INFRARED_URL = "http://www.forecast.example/wmo_data/google_map/mtsat_retrievals/new_mtsat/";
    public static final String GIF_URL = "http://www.forecast.example/Capturez/createGIF/lastfile.txt";
    public static final String IMAGE_LIST = "http://www.forecast.example/WMApp/News_Picture/PictureList.txt";

    //  GCM Service
    public static final String REGIST_GCM = "http://forecast.example/WMApp/gcm_server/registration_user.php";
    /**
     * EARTHQUAKE_SETTING_URL and REGIST_SERVER_URL hold the same address, so changing one leaves
     * the other pointing at the old endpoint.
     */
    public static final String EARTHQUAKE_SETTING_URL = "http://forecast.example/WMApp/gcm_server/setting.php";
    public static final String REGIST_SERVER_URL = "http://forecast.example/WMApp/gcm_server/setting.php";
    public static final String CYCLONE_SETTING_URL = "http://www.forecast.example/WMApp/gcm_server/tropical_storm/setting.php";


    /**
     * The four QUAKE_ URLs are also case labels in Utilities.getTypeResource, which maps them to
     * hourly, daily, weekly and monthly strings, so their text must stay distinct from every other
     * label there.
     */
    public static final String QUAKE_HOUR = "http://www.forecast.example/WMApp/EarthquakeList/JsonEQ_hour.php";
    public static final String QUAKE_DAY = "http://www.forecast.example/WMApp/EarthquakeList/JsonEQ_day.php";
    public static final String QUAKE_WEEK = "http://www.forecast.example/WMApp/EarthquakeList/JsonEQ_week.php";
    public static final String QUAKE_MONTH = "http://www.forecast.example/WMApp/EarthquakeList/JsonEQ_month.php";

    //  Summary Weather Service
    public static final String WMO_SUMMARY_SERVICE = "http://forecast.example/WMApp/ServiceTable/getValueTableSelectAll.php";
    public static final String WMO_SUMMARY_ASIA = "http://www.forecast.example/WMApp/ServiceTable/getValueTableDefault.php";
    public static final String WMO_SUMMARY_EUROPE = "http://forecast.example/WMApp/ServiceTable/getValueTableDefaultEurope.php";

    public static final String CYCLONE_ONGOING_URL = "http://www.forecast.example/WMApp/StromService/getValueStromJson.php";
    public static final String CYCLONE_HISTORY_URL = "http://www.forecast.example/WMApp/StromService/getValueStromJson_History.php";

    /**
     * Distinct integer IDs, 0 and 1, for the two dialog kinds.
     */
    public static final int PICKER_DIALOG = 0;
    public static final int EDIT_DIALOG = 1;

    public static final String MSG_KEY = "m";

    public static final String TAG = "WMApp";

    /**
     * The key texts are what is stored on the device; the earthquake latitude, longitude, range,
     * min and max keys are stored under names beginning with cyclone_, and changing any value
     * would lose what is already saved.
     */
    public static final String EARTHQUAKE_KEY = "earthquake_notify_status";
    public static final String EARTHQUAKE_LATITUDE_KEY = "cyclone_latitude_value";
    public static final String EARTHQUAKE_LONGITUDE_KEY = "cyclone_longitude_value";
    public static final String EARTHQUAKE_RANGE_KEY = "cyclone_range_value";
    public static final String EARTHQUAKE_MIN_KEY = "cyclone_min_value";
    public static final String EARTHQUAKE_MAX_KEY = "cyclone_max_value";
    /**
     * Preference file that Setting uses for the cyclone status flag; its segmented choice goes to
     * a separate file named wmapp.
     */
    public static final String PREF_NAME = "setting_pref";
    public static final String CYCLONE_STATUS_KEY = "cyclone_notify_status";

    public static final String N18 = "N18";
    public static final String N19 = "N19";

    /**
     * Type codes map to description strings in Utilities.getTypeResource; as constant case labels
     * they must stay unique there, since a duplicate label does not compile.
     */
    public static final String TYPE_VIS = "vis";
    public static final String TYPE_SHORTWAVE_SOLAR = "swdown";
    public static final String TYPE_TEMPERATURE = "temp";
    public static final String TYPE_RELATIVE_HUMIDITY = "rh";
    public static final String TYPE_WIND = "wind";
    public static final String TYPE_SNOW = "int_snow";
    public static final String TYPE_GRAUPEL = "int_graupel";
    public static final String TYPE_HYDROMETER = "int_precip";
    public static final String TYPE_BRIGHTNESS = "tb";
    public static final String TYPE_SURFACE = "rr";
    public static final String TYPE_WATER_PATH = "int_rnw";

    /**
     * Language codes for English and Thai.
     */
    public static final String EN = "en";
    public static final String TH = "th";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
}

/*
 * Collects the fixed strings used as analytics keys: event categories, event actions, and timing
 * variables under one performance category, plus an enum with three estimation states. Members of
 * an interface are implicitly public static final, so callers pull them in through static imports,
 * as the image viewer does, and a changed value changes what is reported.
 */
package jp.f.dev.android.photomapviewer;

public interface GoogleAnalyticsConstants {
    String EVENT_CATEOGORY_STATS = "statistics";
    String EVENT_CATEGORY_ERROR = "error";
    String EVENT_CATEGORY_UI_ACTION = "ui_action";
    String EVENT_CATEGORY_LOGIC = "logic";
    String EVENT_CATEGORY_AUTH = "authentication";

    String EVENT_ACTION_START = "start";
    String EVENT_ACTION_COMPLETE = "complete";
    String EVENT_ACTION_ITEM_INSERT = "item_insert";
    String EVENT_ACTION_TILE_SHOW = "tile_show";
    String EVENT_ACTION_LOGIN = "login";
    String EVENT_ACTION_LOGOUT = "logout";
    String EVENT_ACTION_CLICK = "click";
    String EVENT_ACTION_INSTALL = "install";
    String EVENT_ACTION_FLING = "fling";
    String EVENT_ACTION_ESTIMATION = "estimation";
    String EVENT_ACTION_WEB_API = "web_api";

    String TIMING_CATEGORY_PERFORMANCE = "performance";
    String TIMING_VER_WEB_API = "web_api";
    String TIMING_VER_DATA_PARSE = "data_parse";
    String TIMING_VER_THUMB_IMG = "thumb_img";
    String TIMING_VER_LARGE_IMG = "large_img";

    enum EstimationStatus {
        EXACT_PLACE,
        ESTIMATED,
        NOT_ESTIMATED
    }
}

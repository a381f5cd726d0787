/*
 * Holds the app's fixed server addresses and local paths as static constants. Every endpoint is
 * built by appending a relative path to API, so changing that base redirects all requests.
 * SEARCH_APP, SEARCH_HINT and USER_APP_DETAIL end in an open query parameter, to which callers
 * append the value. APP_LINK is a separate base used for shareable store links.
 */
package com.zenlezo.appStore.config;

import android.os.Environment;

public class Config {
    /**
     * The trailing slash is required because the paths below are appended without a leading one.
     */
    public final static String API="https://api.example/";
    public final static String AUTH_CHECK = API + "authcheck";
    public final static String IMAGE_SLIDER = API + "admin/app/home/imageslider";
    public final static String START_SERVER = API + "startserver";
    public final static String LOGIIN_USER = API + "login";
    public final static String CREATE_USER = API + "signup";
    public final static String DEV_APP_BASE = API + "developer/upload/appbase";
    public final static String DEV_APP_BASE_EDIT = API + "developer/upload/appbase/edit";
    public final static String VERSION_UPDATE_BASE = API + "developer/upload/appbase/version";
    public final static String DEV_APP_DETAIL = API + "developer/upload/appdetail";
    public final static String DEV_APP_DETAIL_EDIT = API + "developer/upload/appdetail/edit";
    public final static String DEVELOPER_UPLOAD_IMAGE = API + "developer/upload/appimage";
    public final static String DEVELOPER_UPLOAD_IMAGE_EDIT = API + "developer/upload/appimage/edit";
    public final static String DEVELOPER_UPLOAD_IMAGE_GET = API + "developer/upload/appimage/get";
    public final static String DEVELOPER_APP_BASE_GET = API + "developer/upload/appbase/get";
    public final static String DEVELOPER_APP_DETAIL_GET = API + "developer/upload/appdetail/get";
    public final static String DEVELOPER_DRAFT_APP = API + "developer/app/draft";
    public final static String DEVELOPER_DELETE_APP = API + "developer/app/delete";
    public final static String DEVELOPER_DELETE_DRAFT_APP = API + "developer/draftapp/delete";
    public final static String DEVELOPER_APPLIST = API + "developer/app/published";
    /**
     * Ends with "app=", so the search term must be appended, and it must be URL-encoded if it
     * contains spaces or symbols.
     */
    public final static String SEARCH_APP = API + "store/search?app=";
    public final static String SEARCH_HINT = API + "store/hint?hint=";
    public final static String PROFILE = API + "developer/profile";
    public final static String LOGOUT = API + "developer/account/logout";
    public final static String LOGOUT_ALL = API + "developer/account/logout/all";
    public final static String USER_APP_DETAIL = API + "store/appdetail?app=";
    public final static String RATE_APP = API + "store/app/rating";
    public final static String GET_APP_RATE = API + "store/app/rating/get";
    public final static String INC_DOWNLOAD = API + "store/app/download";
    /**
     * Computed once when Config is first loaded, from the device's external storage root plus an
     * AppStore folder.
     */
    public final static String fileDir = Environment.getExternalStorageDirectory().getPath() + "/AppStore";
    /**
     * Not built from API; callers append a package name to form a link that can be shared outside
     * the app.
     */
    public final static String APP_LINK = "https://store.example/store/appdetail?app=";
    public final static String CHECK_PACKAGE = API + "developer/package/check";
    /**
     * Resolves to the same path as DEVELOPER_APP_DETAIL_GET.
     */
    public static final String APP_DETAIL = API+"developer/upload/appdetail/get";
}

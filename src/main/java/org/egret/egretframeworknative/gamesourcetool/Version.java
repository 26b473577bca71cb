/*
 * Uses a URL as the version identity; the version and the download URL are the same string.
 */
package org.egret.egretframeworknative.gamesourcetool;

import android.util.Log;

public class Version {

    public static final String TAG = "Version";

    private String _current_url;
    private String _current_zip_name;

    public Version(String currentUrl)
    {
        _current_url = currentUrl;
        // Takes the text after the last slash, so "a/b/game.zip" gives "game.zip"; with no slash
        // the whole URL is kept.
        _current_zip_name = _current_url.substring(_current_url.lastIndexOf("/")+1);
        Log.d(TAG, "Version current_zip_name = "+_current_zip_name);
    }

    public String getVersion() {
        return _current_url;
    }

    public String getCurrentDownloadUrl() {
        return _current_url;
    }

    public String getZipFileName() {
        return _current_zip_name;
    }
}

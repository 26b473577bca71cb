/*
 * Ties the update flow to one fixed URL, which supplies the version, download address and zip
 * name.
 */
package org.egret.egretframeworknative.gamesourcetool;

public class GameZip extends EgretRuntimeLibrary {

    /**
     * @param currentUrl 当前资源的下载地址
     * @param version 当前版本
     * @param assets_game_root_path 解压目标目录
     */
    public GameZip(String currentUrl, String version, String assets_game_root_path) {
        super(currentUrl, version, assets_game_root_path);
        _version = new Version(currentUrl);
    }

    @Override
    public Version getVersionByDownloadURL(String currentUrl)
    {
        // Ignores its argument and returns the Version built in the constructor.
        return _version;
    }
}

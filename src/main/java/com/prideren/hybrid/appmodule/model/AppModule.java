/*
 * Serializable description of one installable app module, native or H5, whose public fields are
 * mirrored by getters and setters. Two modules are equal when their identifier and build number
 * match, and hashCode combines the same two values, so sets and maps treat builds of one module as
 * distinct. getCubeInfo reads CubeModule.json from the directory AppModuleBean resolves for the
 * module's identifier and version. It then fills in display defaults for keys the file lacks.
 */
package com.prideren.hybrid.appmodule.model;

import com.google.gson.Gson;
import com.prideren.hybrid.appmodule.util.AppModuleBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

public class AppModule implements Serializable {

    /**
     * Named codes for the platform field.
     */
    public static final int APP_MODULE_PLATFORM_NATIVE = 1;
    public static final int APP_MODULE_PLATFORM_H5 = 2;

    public String moduleId;


    public String version;
    public int buildNo;
    public String name;
    public String identifier;

    public boolean hidden;

    public boolean autoFav;


    public boolean autoDownload;

    public boolean autoUpdate;

    public int widgetId;

    public String searchName;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String categoryId;

    public String bundleUrl;
    public boolean needUpgrade;
    public String icon;
    public int platform;// 表示平台类型：1：原生，2：H5
    public String releaseNote;
    public String msgIcon;


    public String widgetMd5;

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(int buildNo) {
        this.buildNo = buildNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isAutoFav() {
        return autoFav;
    }

    public void setAutoFav(boolean autoFav) {
        this.autoFav = autoFav;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }


    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public void setBundleUrl(String bundleUrl) {
        this.bundleUrl = bundleUrl;
    }

    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getMsgIcon() {
        return msgIcon;
    }

    public void setMsgIcon(String msgIcon) {
        this.msgIcon = msgIcon;
    }


    public String getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getWidgetMd5() {
        return widgetMd5;
    }

    public void setWidgetMd5(String widgetMd5) {
        this.widgetMd5 = widgetMd5;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null && obj instanceof AppModule) {
            AppModule module = (AppModule) obj;
            if (module.getIdentifier().equals(identifier) && module.getBuildNo() == buildNo) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since the same identifier and buildNo give the same hash; a null
        // identifier counts as 0, so the hash is then just buildNo, e.g. 5.
        return 31 * (identifier == null ? 0 : identifier.hashCode()) + buildNo;
    }

    /**
     * Never returns null: a missing file or any exception while reading or parsing gives a new
     * AppModuleCubeInfo with every int at 0.
     */
    public AppModuleCubeInfo getCubeInfo(){
        String cachePath = AppModuleBean.getModulePath(identifier,version);
        String filePath = cachePath+"/CubeModule.json";
        File jsonFile = new File(filePath);
        if(!jsonFile.exists()){

            return new AppModuleCubeInfo();
        }

        String json = "";

        try {

            // Reads the whole file into memory in 1 KB chunks before parsing.
            FileInputStream fis = new FileInputStream(jsonFile);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];

            int len = -1;

            while ((len = fis.read(buf)) != -1) {

                bos.write(buf, 0, len);

            }

            // Decodes the bytes with the platform default charset.
            json = bos.toString();

            fis.close();

            bos.close();

            // Gson leaves int fields that are absent from the JSON at 0. The key checks below look
            // at the raw text so that a missing key can get a default other than 0.
            AppModuleCubeInfo info = new Gson().fromJson(json,AppModuleCubeInfo.class);
            // 缺省值：显示导航栏
            if(!json.contains("showNav")){
                info.showNav = 1;
            }

            // A missing screenOrientation or keepLoading is set to 0, the value Gson already
            // leaves, so only the showNav default changes the parsed result.
            if(!json.contains("screenOrientation")){
                info.screenOrientation = 0;
            }

            if(!json.contains("keepLoading")){
                info.keepLoading = 0;
            }
            return info;

        } catch (Exception e) {
           // Read and parse errors alike fall back to a blank info, so callers get showNav 0 here
           // rather than the default 1 above.
           return new AppModuleCubeInfo();
        }

    }
}

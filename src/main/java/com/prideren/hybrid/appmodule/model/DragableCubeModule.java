/*
 * Mutable list-row holder pairing an AppModule with its section data, favorite flag and download
 * progress.
 */
package com.prideren.hybrid.appmodule.model;

public class DragableCubeModule {
    public AppModule appModule;
    public boolean firstSection;
    public int moduleShowType;
    // 下载进度
    public int progress;

    public boolean isFavorite;

    public int section;

    public String sectionText;
}

/*
 * Plain fields Gson fills from a module's CubeModule.json; AppModule.getCubeInfo supplies defaults
 * for missing keys.
 */
package com.prideren.hybrid.appmodule.model;

public class AppModuleCubeInfo {

    public String version;
    public int build;
    public String name;
    public String identifier;

    public boolean autoDownload;

    public String releaseNote;
    public int showNav;
    public int screenOrientation;
    public int keepLoading;

}

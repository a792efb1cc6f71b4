package com.prideren.jsapi.config;

import android.text.TextUtils;

public class JsApiConfig {

    public JsApiConfig(String name, String nameSpace, String clazzName, String buildImplementation) {
        this.name = name;
        this.nameSpace = nameSpace;
        this.clazzName = clazzName;
        this.buildImplementation = buildImplementation;
    }

    public String nameSpace;
    public String name;
    public String clazzName;
    public String buildImplementation;

    /**
     * An explicit clazzName wins. Otherwise the class is derived from a "group:name:version"
     * string: "com.foo:bar:1.0" gives "com.foo.Bar". The version is dropped, the name gets a
     * capital first letter, and the group becomes the package. Returns "" if either colon is
     * missing or sits at index 0, or the name between them is empty.
     */
    public String clazzNameFromBuildImplementation(){
        if (!TextUtils.isEmpty(clazzName)){
            return clazzName;
        }
        if (TextUtils.isEmpty(buildImplementation)){
            return "";
        }
        int lastIndexOfColon = buildImplementation.lastIndexOf(":");
        if (lastIndexOfColon < 1){
            return "";
        }
        String partImplementation = buildImplementation.substring(0, lastIndexOfColon);
        int nameColonIndex = partImplementation.lastIndexOf(":");
        if (nameColonIndex < 1){
            return "";
        }
        String pkgName = partImplementation.substring(0, nameColonIndex);
        int clsNameIndex = nameColonIndex+1;
        if (clsNameIndex >= partImplementation.length()){
            return "";
        }
        String clsName = partImplementation.substring(clsNameIndex);
        String firstCls = clsName.substring(0, 1);
        if (clsName.length() <= 1){
            return pkgName +"." +firstCls.toUpperCase();
        }
        String beginCls = clsName.substring(1);
        return pkgName +"." +firstCls.toUpperCase()+beginCls;
    }
}

/*
 * Container of event payload classes for H5 module work: unzip success or failure, download
 * progress and failure, module changes, saved category lists, message flow refresh and new module
 * visibility. H5Event itself holds no state. Each nested class is static, so it is created without
 * an outer instance. Events that carry a module keep it in a package-private field that is read
 * through getModule.
 */
package com.prideren.hybrid.appmodule.model;

import java.util.ArrayList;

public class H5Event {

    /**
     * 解压模块成功
     */
    public static class UnzipAppModuleSuccess {
        AppModule module;

        public UnzipAppModuleSuccess(AppModule module) {
            this.module = module;
        }

        public AppModule getModule() {
            return module;
        }

    }

    /**
     * 下载失败
     */
    public static class RefreshModuleFailEvent {
        AppModule module;

        public RefreshModuleFailEvent(AppModule module) {
            this.module = module;
        }

        public AppModule getModule() {
            return module;
        }

        /**
         * Not set by the constructor; it stays null unless the sender assigns it after creating
         * the event.
         */
        public String reason;

    }

    /**
     * 模块下载进度
     */
    public static class RefreshModuleProgressEvent {
        AppModule module;

        /**
         * Progress is stored as given; no range is checked here.
         */
        public RefreshModuleProgressEvent(AppModule module, int progress) {
            this.module = module;
            this.progress = progress;
        }

        public AppModule getModule() {
            return module;
        }

        int progress;

        public int getProgress() {
            return progress;
        }
    }

    public static class SaveAppModulesFinishEvent {

        /**
         * Keeps a reference to the passed list rather than a copy, so later changes to that list
         * show through the event.
         */
        public SaveAppModulesFinishEvent(ArrayList<AppCategory> categories) {
            this.categories = categories;
        }
        public ArrayList<AppCategory> categories;
    }

    public static class SaveEnterH5FinishEvent {

        public SaveEnterH5FinishEvent(ArrayList<AppCategory> categories){
            this.categories = categories;
        }
       public ArrayList<AppCategory> categories;
    }

    /**
     * 解压模块失败
     */
    public static class UnzipAppModuleFailed {
        AppModule module;

        public UnzipAppModuleFailed(AppModule module) {
            this.module = module;
        }

        public AppModule getModule() {
            return module;
        }
    }


    /**
     * Carries no data; receiving the type is the whole signal.
     */
    public static class RefreshMessageFlowAppEvent {

        public RefreshMessageFlowAppEvent() {
        }

    }

    public static class RefreshModuleChangeEvent {
        AppModule module;

        public RefreshModuleChangeEvent(AppModule module) {
            this.module = module;
        }

        public AppModule getModule() {
            return module;
        }

    }

    public static class NewAppModuleEvent{
        /**
         * Final, so the flag cannot change after the event is built.
         */
        private final boolean visiable;

        public NewAppModuleEvent(boolean visiable) {
            this.visiable = visiable;
        }

        public boolean isVisiable() {
            return visiable;
        }
    }
}

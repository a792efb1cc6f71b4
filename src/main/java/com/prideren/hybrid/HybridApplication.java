/*
 * Base application that, on every process start, deletes the unpacked H5 module folders under the
 * install base path's www directory. Folders whose names contain an id from the subclass's
 * initExcludeH5Ids are kept, and the directory is created when it does not exist.
 */
package com.prideren.hybrid;

import androidx.multidex.MultiDexApplication;

import com.prideren.hybrid.appmodule.util.AppModuleBean;
import com.prideren.hybrid.appmodule.util.AppModuleDownloadUtil;

import java.io.File;
import java.util.ArrayList;

public abstract class HybridApplication extends MultiDexApplication {
    public static String enterH5 = "";
    @Override
    public void onCreate() {
        super.onCreate();
        deleteUnzipH5();
    }

    /**
     * 删除已经解压的 h5
     * 名称包含 initExcludeH5Ids() 中任一 id 的目录会被保留
     */
    public void deleteUnzipH5() {
        // A null list from the subclass is treated as empty, so every folder is deleted.
        ArrayList<String> excludeH5Ids = initExcludeH5Ids();
        if (excludeH5Ids == null) {
            excludeH5Ids = new ArrayList<>();
        }

        // Called only for its effect; the returned instance is discarded before
        // AppModuleInstallBasePath is read.
        AppModuleBean.getInstance(HybridApplication.this);
        String filepathUnzip = AppModuleBean.AppModuleInstallBasePath + "/www";
        File file = new File(filepathUnzip);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File file1 : files) {
                    String s = file1.getName();

                    boolean flage = false;

                    for (String str : excludeH5Ids) {
                        // Substring match, not equality: with the id "news", a folder named
                        // "news_2" is kept too.
                        if (s.contains(str)) {
                            flage = true;
                            break;
                        }
                    }
                    if (!flage) {
                        AppModuleDownloadUtil.delFolder(file1.getPath());
                    }

                }

                if (excludeH5Ids == null || excludeH5Ids.size()==0) {
                    file.mkdirs();
                }
            }

        } else {
            file.mkdirs();
        }
    }

    /**
     * Ids whose matching unpacked folders survive startup cleanup; null is accepted and means keep
     * none.
     */
    protected abstract ArrayList<String> initExcludeH5Ids();

}

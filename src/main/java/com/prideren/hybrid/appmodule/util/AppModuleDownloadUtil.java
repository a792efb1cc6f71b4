/*
 * Queues hybrid module downloads and handles them one at a time on a single background thread.
 * getInstance creates the singleton and starts run, which blocks on the deduplicating queue and
 * hands each module to startDownload. startDownload either reports the module ready or downloads
 * its zip synchronously through HttpUtils. Progress, completion and failure are reported only as
 * EventBus events, and currentDownloadAppModule is shared between the worker loop and the progress
 * callback. unzipModule separately checks the zip's MD5 and extracts it over the module directory,
 * keeping the previous copy under an "_old" suffix until extraction succeeds.
 */
package com.prideren.hybrid.appmodule.util;

import android.app.Application;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.prideren.android.httphelper.HttpUtils;
import com.prideren.android.httphelper.constant.HttpCacheMode;
import com.prideren.android.httphelper.constant.HttpMethodEnum;
import com.prideren.android.httphelper.httpinterface.FileDownloadProgressListener;
import com.prideren.android.httphelper.httpinterface.HttpRequestParams;
import com.prideren.android.utils.EncryptUtils;
import com.prideren.android.utils.LogUtils;
import com.prideren.android.utils.YtuserAgentUtils;
import com.prideren.hybrid.appmodule.model.AppModule;
import com.prideren.hybrid.appmodule.model.H5Event;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能：Hybrid模块下载工具类
 */

public class AppModuleDownloadUtil implements Runnable, FileDownloadProgressListener {
    /**
     * 4096-byte buffer that copyLarge uses for each read/write round.
     */
    private final static int DEFAULT_BUFFER_SIZE = 1024 * 4;
    private static AppModuleDownloadUtil instance = null;
    /**
     * Single thread, so queued modules download strictly one after another and
     * currentDownloadAppModule changes only between downloads.
     */
    private Executor executor; // 下载管理器
    private String httpModuleTag;
    private HttpUtils httpUtils; // 下载工具
    private Application application;

    /**
     * Capacity 50, so put blocks when the queue is full; a module equal to one already waiting is
     * not queued a second time.
     */
    private UniqueLinkedBlockingQueue<AppModule> appModuleDownloadQueue = new UniqueLinkedBlockingQueue<>(50); // 任务队列
    /**
     * Set by startDownload (on the worker thread, or on the caller of unzipModule when it retries)
     * and read by download and downloadProgress to tag every event.
     */
    private AppModule currentDownloadAppModule; // 当前下载的模块

    private AppModuleDownloadUtil(Application application) {
        executor = Executors.newSingleThreadExecutor();
        this.application = application;
        // HTTP configuration shared by every module download: timeout 60, no cache, up to 3
        // retries.
        httpUtils = HttpUtils.init(application).commonTimeout(60).setCacheMode(HttpCacheMode.NO_CACHE).showLog(true).setCacheTime(10000L).//缓存超时时间
                setRetryCount(3); //重试次数
        // Kept so download can look up this configured HttpUtils instance by tag.
        httpModuleTag = httpUtils.getModuleTag();
    }

    /**
     * Only the first call's application is used, and only that call submits run to the executor,
     * so one worker loop is started; later calls return the same instance and ignore the argument.
     */
    public static AppModuleDownloadUtil getInstance(Application application) {
        synchronized (AppModuleDownloadUtil.class) {
            if (instance == null) {
                synchronized (AppModuleDownloadUtil.class) {
                    instance = new AppModuleDownloadUtil(application);
                    instance.startDownloadModules();
                }
            }
            return instance;
        }
    }

    // 下载Hybrid模块
    public void downloadAppModule(AppModule appModule) {
        try {
            // Blocks the caller while 50 modules are queued; an InterruptedException is only
            // printed, so that module is dropped.
            appModuleDownloadQueue.put(appModule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 开始下载任务
    public void startDownloadModules() {
        // Submits the endless run loop; a second submission would wait behind the first on the
        // single thread.
        executor.execute(this);
    }

    // 验证AppModule并开始下载
    private void startDownload(AppModule appModule) {
        try {
            // Recorded before any check so the catch block and the progress callbacks can name
            // this module.
            currentDownloadAppModule = appModule;
            // 空包
            if (TextUtils.isEmpty(appModule.bundleUrl)) {
                // An empty bundleUrl means there is nothing to fetch: report 100% and a change so
                // listeners treat the module as ready.
                EventBus.getDefault().post(new H5Event.RefreshModuleProgressEvent(appModule, 100));
                EventBus.getDefault().post(new H5Event.RefreshModuleChangeEvent(appModule));
                return;
            } else if (appModule.autoDownload && !(appModule.needUpgrade)) {
                // 非空包, 且可能存在更新文件
                String fileName = AppModuleBean.getModulePath(appModule.identifier,
                    appModule.version) + "/index.html";
                // The installed copy is reused only when autoDownload is set, no upgrade is
                // flagged and index.html exists in the identifier/version directory; every other
                // case falls through to download.
                if (new File(fileName).exists()) {
                    // 不需要升级而且本地存在该模块，就不需要从网络下载了
                    EventBus.getDefault().post(new H5Event.RefreshModuleProgressEvent(appModule, 100));
                    EventBus.getDefault().post(new H5Event.RefreshModuleChangeEvent(appModule));
                    return;
                }
            }

            // 这里处理需要更新或者不存在的Hybrid模块
            download();
        } catch (Exception e) {
            // Catches exceptions from the checks above; download posts its own failure events.
            EventBus.getDefault().post(new H5Event.RefreshModuleFailEvent(currentDownloadAppModule));
        }
    }

    /**
     * Runs on the worker thread and blocks until downloadSync returns, so the next queued module
     * waits for this one.
     */
    private void download() {
        // For example, identifier "abc" and version "1.2" give "abc_1.2.zip".
        String fileName = currentDownloadAppModule.identifier + "_" + currentDownloadAppModule.version + ".zip";
        // 删除旧的Hybrid包
        String fileUrl = AppModuleBean.getModuleZipPath(currentDownloadAppModule.identifier,
            currentDownloadAppModule.version);
        File oldModuleZipFile = new File(fileUrl);
        // Removes an earlier zip for this identifier/version so a stale or partial file is not
        // left in place.
        if (oldModuleZipFile.exists()) oldModuleZipFile.delete();

        try {
            String userAgent = YtuserAgentUtils.getYtUserAgent(application);
            String filePathUrl = AppModuleBean.AppModuleZipBasePath + "/" + fileName;
            HashMap<String,String> header = new HashMap<>();
            header.put("yt-user-agent",userAgent);
            // The tag is the bundleUrl, which is also what cancelDownload passes to OkGo.cancelTag
            // to abort this request.
            HttpRequestParams httpRequestParams = new HttpRequestParams().setHttpMethod(HttpMethodEnum.GET)
                .setUrl(currentDownloadAppModule.bundleUrl)
                .setHeader(header)
                .setFileDownloadPath(filePathUrl)
                .setTimeout(80)
                .setTag(currentDownloadAppModule.bundleUrl);

            // Synchronous call; this object receives downloadProgress callbacks while it runs, and
            // anything it throws ends in the catch below.
            HttpUtils.getInstance(httpModuleTag).downloadSync(httpRequestParams, AppModuleBean.AppModuleZipBasePath, fileName, this);
            // Completion is reported as 100% plus a change event; unzipping is not started here.
            EventBus.getDefault().post(new H5Event.RefreshModuleProgressEvent(currentDownloadAppModule, 100));
            EventBus.getDefault().post(new H5Event.RefreshModuleChangeEvent(currentDownloadAppModule));
        } catch (Throwable e) {
            EventBus.getDefault().post(new H5Event.RefreshModuleFailEvent(currentDownloadAppModule));
        }
    }

    // 下载完成, 在异步解压.
    public void unzipModule(final AppModule appModule) throws Throwable {
        String fileUrl = AppModuleBean.getModuleZipPath(appModule.identifier, appModule.version);
        // The check runs only when widgetMd5 is non-empty, and it compares that value
        // case-insensitively with the MD5 string computed over the zip.
        if (!TextUtils.isEmpty(appModule.getWidgetMd5()) && !TextUtils.equals(EncryptUtils.encryptMD5File2String(new File(fileUrl)).toLowerCase(), appModule.getWidgetMd5().toLowerCase())) {
            // 描述文件存在widgetMD5字段，并且计算的zip包MD5和描述文件不一致，则删除该zip包，并再次下载。校验MD5不成功显示下载失败
            H5Event.RefreshModuleFailEvent failEvent = new H5Event.RefreshModuleFailEvent(appModule);
            failEvent.reason = "md5";
            EventBus.getDefault().post(failEvent);
            File moduleFile = new File(fileUrl);
            if (moduleFile.exists()) moduleFile.delete();
            // Re-runs startDownload on the calling thread, so this call blocks for the new
            // download and overwrites currentDownloadAppModule; the new zip is not unzipped here.
            startDownload(appModule); //重新下载
            LogUtils.d("H5Download","downloading: " + appModule.getIdentifier() + " name:" + appModule.getName() + " md5 not right");
            return;
        }
        String moduleTargetPath = AppModuleBean.getModulePath(appModule.identifier,
            appModule.version);
        // Backup location: the module path with "_old" appended.
        String moduleTargetOldPath = AppModuleBean.getModulePath(appModule.identifier, appModule.version) + "_" + "old";
        File moduleTargetFile = new File(moduleTargetPath);
        if (moduleTargetFile.exists()) {
            File moduleTargetOldFile = new File(moduleTargetOldPath);
            // 创建一个历史的文件，解压的时候可以使用
            if (moduleTargetOldFile.exists()) {
                // Clears a backup left by an earlier run before the current copy is moved there.
                delAllFile(moduleTargetOldPath);
            }
            // Moves the current module aside so extraction fills a fresh directory and the old
            // copy can be restored if extraction fails.
            moduleTargetFile.renameTo(moduleTargetOldFile);
        }
        File file = new File(fileUrl);
        ZipFile zipFile = null;
        Throwable thrown = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                // Entries are extracted in the zip's own order; unzipEntry creates parent
                // directories, so a file may come before its directory entry.
                unzipEntry(zipFile, entry, moduleTargetPath);
            }
            // Extraction succeeded, so the backup's contents are deleted; delAllFile leaves the
            // empty directory itself.
            delAllFile(moduleTargetOldPath);
            EventBus.getDefault().post(new H5Event.UnzipAppModuleSuccess(appModule));
            LogUtils.d("H5Download","downloading: " + appModule.getIdentifier() + " name:" + appModule.getName() + " unzip success");
        }catch(Throwable t){
            //unzip error,delete moduleTargetPath，move origin module file
            delAllFile(moduleTargetPath);
            // Rolls back: the partly extracted directory has been emptied, and the backup, if any,
            // is renamed back to the module path.
            File moduleTargetOldFile = new File(moduleTargetOldPath);
            if (moduleTargetOldFile.exists()) {
                moduleTargetOldFile.renameTo(new File(moduleTargetPath));
            }
            // Saved so the zip is closed before the error is rethrown to the caller.
            thrown = t;
        } finally {
            if (zipFile != null) {
                try {
                    // A close failure is ignored so it cannot replace the extraction result.
                    zipFile.close();
                } catch (Throwable tt) {
                }
            }
            if (thrown != null) {
                throw thrown;
            }
        }
    }

    private void unzipEntry(ZipFile zipFile, ZipEntry entry, String outputDir) throws Throwable {
        File outputFile = new File(outputDir, entry.getName());
        // 防止压缩包条目写到目标目录之外
        String basePath = new File(outputDir).getCanonicalPath();
        String targetPath = outputFile.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Illegal zip entry " + entry.getName());
        }
        if (entry.isDirectory()) {
            createDir(outputFile);
            return;
        }
        // Needed because a file entry can arrive without a separate directory entry.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }
        Throwable thrown = null;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            copy(inputStream, outputStream);
        } catch (Throwable e) {
            thrown = e;
        } finally {
            // The output is closed first so its buffered bytes are flushed; the first failure from
            // copy or from either close is the one rethrown.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable e) {
                    if (thrown == null) {
                        thrown = e;
                    }
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    if (thrown == null) {
                        thrown = e;
                    }
                }
            }
            if (thrown != null) {
                throw thrown;
            }
        }

    }

    /**
     * An existing path counts as done; a failed mkdirs throws, which sends unzipModule into its
     * rollback.
     */
    private void createDir(File dir) {
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Returns -1 instead of an overflowed int when more than Integer.MAX_VALUE bytes were copied;
     * neither stream is closed here.
     */
    public static int copy(final InputStream input, final OutputStream output) throws IOException {
        final long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyLarge(final InputStream input, final OutputStream output) throws IOException {
        // Reads to end of stream in 4096-byte chunks; count is a long so large totals stay exact.
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Deletes everything inside path but keeps path itself; a missing path or a plain file returns
     * false, and the result is true only if a subdirectory was met, so deleting only files still
     * returns false.
     */
    public static boolean delAllFile(String path) {
        boolean flag = false;
        File file = null;
        String[] tempList = null;
        try {
            file = new File(path);
            if (!file.exists()) {
                return flag;
            }
            if (!file.isDirectory()) {
                return flag;
            }
            // list() can return null on an I/O error; the resulting exception is caught below and
            // the flag so far is returned.
            tempList = file.list();
            File temp = null;
            for (int i = 0; i < tempList.length; i++) {
                if (path.endsWith(File.separator)) {
                    temp = new File(path + tempList[i]);
                } else {
                    temp = new File(path + File.separator + tempList[i]);
                }
                if (temp.isFile()) {
                    temp.delete();
                }
                if (temp.isDirectory()) {
                    // Recursion empties the subdirectory, then delFolder removes it, emptying it
                    // once more first.
                    delAllFile(path + "/" + tempList[i]);
                    delFolder(path + "/" + tempList[i]);
                    flag = true;
                }
            }
        } catch (Exception e) {
            return flag;

        }
        return flag;
    }

    /**
     * Empties the folder with delAllFile, then deletes the now-empty folder; every error is
     * swallowed.
     */
    public static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath); // 删除完里面所有内容
            String filePath = folderPath.toString();
            File myFilePath = new File(filePath);
            myFilePath.delete(); // 删除空文件夹
        } catch (Exception e) {

        }
    }

    /**
     * Overwrites newPath, whose parent directory must already exist; both streams are closed on
     * failure too, the input first.
     */
    public static void copyFile(String oldPath, String newPath) throws IOException {
        int length = 0;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(oldPath));
            out = new BufferedOutputStream(new FileOutputStream(newPath));
            byte[] buffer = new byte[5 * 1024];
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } finally {
            if (in != null) {//关闭IO流
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Deletes an existing target first, then copies through the path-based overload.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        if (targetFile != null && targetFile.exists()) {
            // 如果文件存在则删除
            targetFile.delete();
        }
        copyFile(sourceFile.getPath(), targetFile.getPath());
    }

    /**
     * Creates targetDir, copies each file into it and recurses into subdirectories; a missing or
     * unreadable sourceDir makes listFiles return null, so nothing is copied.
     */
    public static void copyDirectory(String sourceDir, String targetDir) throws IOException {
        new File(targetDir).mkdirs(); // 新建目标目录
        File[] file = (new File(sourceDir)).listFiles();
        if (file != null && file.length > 0) {
            for (int i = 0; i < file.length; i++) {
                if (file[i].isFile()) {
                    // 目标
                    File targetFile = new File(new File(targetDir).getAbsolutePath() + File.separator + file[i].getName());
                    copyFile(file[i], targetFile);
                }
                if (file[i].isDirectory()) {
                    // 准备复制的源文件夹
                    String childSourceDir = sourceDir + "/" + file[i].getName();
                    // 准备复制的目标文件夹
                    String childTargetDir = targetDir + "/" + file[i].getName();
                    copyDirectory(childSourceDir, childTargetDir);
                }
            }
        }
    }

    /**
     * Copies cordova.js, cordova_plugins.js and the plugins directory from the shared install www
     * folder into the module directory; an IOException stops the sequence there and is swallowed,
     * so earlier copies remain.
     */
    public static void copyCordovaFile(String appId, String version) {
        try {

            copyFile(AppModuleBean.AppModuleInstallBasePath + "/www/cordova.js", AppModuleBean.getModulePath(appId, version) + "/cordova.js");
            copyFile(AppModuleBean.AppModuleInstallBasePath + "/www/cordova_plugins.js", AppModuleBean.getModulePath(appId, version) + "/cordova_plugins.js");
            copyDirectory(AppModuleBean.AppModuleInstallBasePath + "/www/plugins", AppModuleBean.getModulePath(appId, version) + "/plugins");
        } catch (IOException e) {
        }
    }

    @Override
    public void downloadProgress(long currentLength, long totalLength, float progress, long networkSpeed) {
        // progress is treated as a fraction, so 0.35 becomes 35.
        int percent = (int) (progress * 100);// 记录第三方下载进度
        EventBus.getDefault().post(new H5Event.RefreshModuleProgressEvent(currentDownloadAppModule, percent));
        // Integer division gives 0 only for 0–19, so only those values are logged (35 / 20 = 1
        // returns early); the event above is posted for every value.
        if (percent / 20 != 0) {// 只在进度低于20%时打印日志
            return;
        }
        LogUtils.d("H5Download","downloading: " + currentDownloadAppModule.getIdentifier() + " name:" + currentDownloadAppModule.getName() + " progress:" + percent);
    }

    @Override
    public void run() {
        // Runs for the life of the executor thread; an exception from take, such as an
        // interruption, or an Error escaping startDownload ends the loop, after which nothing more
        // is downloaded.
        try {
            while (true) {
                // 从队列中取出元素，如果队列为空则取操作则阻塞至新的元素被添加进队列
                startDownload(appModuleDownloadQueue.take());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the module from the queue by equals, cancels an in-flight request by its bundleUrl
     * tag, then deletes the zip and empties the module and backup directories; every failure is
     * ignored.
     */
    public void cancelDownload(AppModule module) {
        if (module == null) {
            return;
        }

        try {
            //移出下载队列
            appModuleDownloadQueue.remove(module);

            //取消下载
            OkGo.getInstance().cancelTag(module.bundleUrl);

            //删除文件
            String fileUrl = AppModuleBean.getModuleZipPath(module.identifier, module.version);
            File file = new File(fileUrl);
            if (file.exists()) {
                file.delete();
            }

            String moduleTargetPath = AppModuleBean.getModulePath(module.identifier, module.version);
            if (new File(moduleTargetPath).exists())
                delAllFile(moduleTargetPath);

            String moduleTargetOldPath = moduleTargetPath + "_" + "old";
            if (new File(moduleTargetOldPath).exists())
                delAllFile(moduleTargetOldPath);
        } catch (Throwable e) {
        }

    }
}

/*
 * Gathers device, app and process facts for crash reports and builds the folder tree on disk where
 * reports and logs are kept. The process name, mmuid, cache dir and total memory are looked up
 * once and kept in static fields. Model and manufacturer use the preset cachedModel or
 * cachedManufacturer when these are non-empty. Version lookups take a UserStrategy's values first
 * and fall back to package info. Folder helpers build on each other: rootDir, then
 * crash/<type>/<process>/<time> through getCrashDir, getTypeDir, getProcessDir and createCrashDir,
 * with logs/<process> and uploading next to crash. CrashConfig.rootDir and CrashConfig.appContext
 * must be set before any folder helper runs.
 */
package app.crash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.mm.mdata.MData;
import com.mm.rifle.UserStrategy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUtils {
    public static String mmuid;
    public static String processName;
    public static String crashCacheDir;
    public static String cachedManufacturer;
    public static String cachedModel;

    /**
     * Returns true if any char is below 32 or at or above 127, which covers every non-ASCII char.
     * Null or empty input gives false. For example, "Pixel 7" gives false and "Mié" gives true.
     */
    public static boolean containsControlChars(String str) {
        if (!TextUtils.isEmpty(str))
            for (char ch : str.toCharArray())
                if (ch <= 31 || ch >= 127)
                    return true;
        return false;
    }

    /**
     * Percent-encodes the value as UTF-8 form data, so a space becomes '+'. If encoding throws,
     * the fixed fallback string is returned.
     */
    public static String encodeUrl(String value) {
        String result;
        try {
            result = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            result = "exampleapp";
        }
        return result;
    }

    /**
     * A non-empty cachedModel wins. Otherwise Build.MODEL is used: "unknown" when it is empty,
     * URL-encoded when it holds control or non-ASCII chars. The result is never stored into
     * cachedModel.
     */
    public static String getModel() {
        if (!TextUtils.isEmpty(cachedModel))
            return cachedModel;
        return TextUtils.isEmpty(Build.MODEL) ? "unknown" : (containsControlChars(Build.MODEL) ? encodeUrl(Build.MODEL) : Build.MODEL);
    }

    /**
     * Follows the same order as getModel: preset cache first, then an empty-value fallback, then
     * encoding of odd chars.
     */
    public static String getManufacturer() {
        if (!TextUtils.isEmpty(cachedManufacturer))
            return cachedManufacturer;
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer))
            manufacturer = "unknow manufacturer";
        if (containsControlChars(manufacturer))
            manufacturer = encodeUrl(manufacturer);
        return manufacturer;
    }

    /**
     * First looks for this pid among ActivityManager's running processes. If that list is null,
     * lacks the pid or throws, it reads /proc/<pid>/cmdline instead. It returns "unknownProcess"
     * for a null context, a non-positive pid, or when both lookups fail.
     */
    public static String readProcessName(Context context) {
        String name = "unknownProcess";
        int pid = android.os.Process.myPid();
        if (context == null || pid <= 0)
            return name;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null)
            try {
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    ActivityManager.RunningAppProcessInfo target = null;
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        if (info.pid == pid) {
                            target = info;
                            break;
                        }
                    }
                    if (target != null)
                        return target.processName;
                }
            } catch (Exception e) {
                //ignore
            }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream("/proc/" + pid + "/cmdline");
            // A single read of at most 128 bytes, so a longer name comes back cut at 128 bytes.
            byte[] buffer = new byte[128];
            int len = inputStream.read(buffer);
            if (len <= 0)
                return name;

            int end = len;
            // As a signed byte, buffer[i] <= 0 matches NUL and every byte of 128 and above, so the
            // name ends at the first NUL or non-ASCII byte. For example, "com.app:push\0..." gives
            // "com.app:push".
            for (int i = 0; i < end; i++)
                if ((buffer[i] & 0xFF) > 128 || buffer[i] <= 0) {
                    end = i;
                    break;
                }
            return new String(buffer, 0, end);
        } catch (Exception e) {
            //ignore
        } finally {
            closeQuietly(inputStream);
        }
        return name;
    }

    /**
     * readProcessName never returns null, so the first answer is kept for the life of the process.
     * That holds even when it is "unknownProcess" from a null context.
     */
    public static String getProcessName(Context context) {
        if (processName != null)
            return processName;
        processName = readProcessName(context);
        return processName;
    }

    /**
     * A non-blank strategy version code wins. Otherwise the package's int versionCode is returned
     * as text, or "unknown" if the package lookup fails. Without a strategy value, context must be
     * non-null.
     */
    public static String getVersionCode(Context context, UserStrategy crashStrategy) {
        if (crashStrategy != null && crashStrategy.getVersionCode() != null &&
                !crashStrategy.getVersionCode().trim().equals("")) {
            return crashStrategy.getVersionCode();
        }
        PackageManager pm = context.getPackageManager();
        String versionCode = "unknown";
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode+"";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }
        return versionCode;
    }

    /**
     * The strategy is used only when its name is non-blank and its code non-empty, giving for
     * example "2.1.0(210)". Otherwise package info is read, and a failed lookup gives
     * "unknown(unknown)".
     */
    public static String getVersionInfo(Context context, UserStrategy crashStrategy) {
        if (crashStrategy != null && crashStrategy.getVersionName() != null &&
                (!TextUtils.isEmpty(crashStrategy.getVersionName().trim())) &&
                (!TextUtils.isEmpty(crashStrategy.getVersionCode()))) {
            return crashStrategy.getVersionName() + "(" + crashStrategy.getVersionCode() + ")";
        }
        PackageManager pm = context.getPackageManager();
        String versionName = "unknown";
        String versionCode = "unknown";
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // The long version code exists from API 28; older devices read the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pi.getLongVersionCode()+"";
            }else{
                versionCode = pi.versionCode+"";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }
        return versionName + "(" + versionCode + ")";
    }

    /**
     * Total RAM in bytes. -1 means not yet read; getTotalMemory fills it once.
     */
    public static long totalMemory = -1L;

    /**
     * 获取系统版本
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取系统 SDK 版本
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    //产生的crash.log目录
    public static String getCrashCacheDir(Context context) {
        // Resolved through context.getDir on the first call and then reused, so later calls ignore
        // their context.
        if (crashCacheDir == null)
            crashCacheDir = context.getDir("crash_collector_", Context.MODE_PRIVATE).getAbsolutePath();
        return crashCacheDir;
    }

    /**
     * 将字符串转化为合法文件名：空白字符及 \ / : * ? " < > | 都被替换为下划线
     */
    public static final String sanitizeFileName(String name) {
        // The pattern is compiled on each call. For example, "a b:c" becomes "a_b_c".
        Pattern p = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]");
        Matcher m = p.matcher(name);
        return m.replaceAll("_");
    }

    public static void saveText(File file, String text) throws IOException {
        // Replaces any existing content of file with text encoded as UTF-8.
        writeText(file, text, false);
    }

    /**
     * Creates the file if it is missing, but its parent folder must already exist. IO failures are
     * logged and rethrown, and the stream is closed either way.
     */
    public static void writeText(File file, String text, boolean append) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, append);
            fos.write(text.getBytes(Charset.forName("UTF-8")));
        } catch (IOException e) {
            Logger.error(e);
            throw e;
        } finally {
            closeQuietly(fos);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        closeAll(closeable);
    }

    /**
     * Closes each non-null item and swallows its IOException, so one failed close does not skip
     * the rest. A null array is ignored.
     */
    public static void closeAll(Closeable... closeables) {
        if (closeables == null)
            return;
        for (Closeable c : closeables)
            if (c != null)
                try {
                    c.close();
                } catch (IOException ignore) {
                }
    }

    /**
     * Copies in 2 KB chunks and then deletes src, so it acts as a move that overwrites dst. If the
     * copy throws, delete is never reached and src stays.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            byte[] buf = new byte[2048];
            int l;
            while ((l = fis.read(buf)) != -1)
                fos.write(buf, 0, l);
            src.delete();
        } finally {
            closeAll(fis, fos);
        }
    }

    //产生的crash.log最上面的目录
    public static File getRootDir() {
        // Creates CrashConfig.rootDir and its parents if missing, and returns the File whether or
        // not creation worked.
        File dir = new File(CrashConfig.rootDir);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Builds rootDir/crash straight from CrashConfig.rootDir; mkdirs also creates rootDir itself
     * if needed.
     */
    public static File getCrashDir() {
        File dir = new File(CrashConfig.rootDir, "crash"); //获取文件目录
        if (!dir.exists())
            dir.mkdirs();//创建该路径
        return dir;
    }

    // type: 1 = java, 2 = native, 3 = exception
    public static File getTypeDir(int type) {
        String subDir;
        switch (type) {
            case 1:
                subDir = "java";
                break;
            case 2:
                subDir = "native";
                break;
            case 3:
                subDir = "exception";
                break;
            // Any other value, such as 0 or 4, is filed under "other".
            default:
                subDir = "other";
        }
        File dir = new File(getCrashDir(), subDir);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Makes crash/<type>/<process>/<time>, where sanitizing turns the time into the form
     * yyyy-MM-dd_HH_mm_ss. It returns null when the folder can't be created.
     */
    public static File createCrashDir(int type) {
        // A new formatter on each call, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String name = sanitizeFileName(sdf.format(new Date()));
        File dir = new File(getProcessDir(getTypeDir(type)), name);
        // The folder name has one-second resolution. A later crash of the same type in the same
        // process within that second finds the folder already there and takes the first free name
        // among <time>_1, <time>_2 and so on.
        for (int i = 1; !dir.mkdirs(); i++) {
            // mkdirs returns false both when the folder already exists and when it can't be made.
            // Only the second case, with no folder present, is treated as an error.
            if (!dir.exists()) {
                Logger.warn("create crash root dir error");
                return null;
            }
            // Each candidate is built from the parent and the base name, so suffixes don't pile
            // up: retries go name_1, name_2, never name_1_2.
            dir = new File(dir.getParentFile(), name + "_" + i);
        }
        return dir;
    }

    public static File getProcessDir(File type) {
        // The folder is named after the sanitized process name, so "com.app:push" becomes
        // "com.app_push". The name comes from CrashConfig.appContext or the cached process name.
        File dir = new File(type, sanitizeFileName(CrashUtils.getProcessName(CrashConfig.appContext)));//进程名
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getLogDir() {
        // Gives rootDir/logs/<process>, so each process writes its own logs.
        File dir = new File(getRootDir(), "logs");
        if (!dir.exists())
            dir.mkdirs();
        return getProcessDir(dir);//在log文件下创建以当前进程名为名称的文件夹
    }

    public static File getUploadingDir() {
        // Unlike logs and crash, uploading has no per-process subfolder.
        File dir = new File(getRootDir(), "uploading");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    @SuppressLint("MissingPermission")
    public static String getMmuid(Context context) {
        if (!TextUtils.isEmpty(mmuid))
            return mmuid;
        mmuid = MData.getMmuid(context);
        return mmuid;
    }

    /**
     * Returns the MD5 of s's bytes in the default charset as 32 lowercase hex chars. Null or empty
     * gives "", and if MD5 is unavailable, s is returned unchanged.
     */
    public static String md5(String s) {
        if (TextUtils.isEmpty(s))
            return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                StringBuilder h = new StringBuilder(
                        Integer.toHexString(0xFF & messageDigest[i]));
                // Pads one-digit bytes, so 0x0a becomes "0a" rather than "a".
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return s;
        }
    }

    /**
     * Deletes depth-first, children before their folder, because a folder must be empty to delete.
     * A plain file passed in is deleted directly, since listFiles returns null for it. Failed
     * deletes are ignored.
     */
    public static void deleteRecursively(File rootDir) {
        if (rootDir == null)
            return;
        File[] childFiles = rootDir.listFiles();
        if (null != childFiles) {
            for (File file : childFiles) {
                if (file.isDirectory())
                    deleteRecursively(file);
                else
                    file.delete();
            }
        }
        rootDir.delete();
    }

    /**
     * True if any listed process is at IMPORTANCE_FOREGROUND, not only this one. A null list or
     * any exception gives false.
     */
    public static boolean isForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            if (null == appProcesses) return false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true;
            return false;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Reads mappingMD5 from assets/rifle_config.json. It returns "" for debuggable builds, a
     * missing key, a missing asset or bad JSON. The inner catch logs and rethrows, so the outer
     * catch logs again and returns "".
     */
    public static String readMappingMd5(Context context) {
        if (isDebuggable(context))
            return "";
        AssetManager am = context.getAssets();
        try {
            InputStream inputStream = am.open("rifle_config.json");
            BufferedInputStream bufferedInputStream = null;
            ByteArrayOutputStream out = null;
            try {
                bufferedInputStream = new BufferedInputStream(inputStream);
                out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = bufferedInputStream.read(buffer)) != -1)
                    out.write(buffer, 0, len);
                // The bytes are decoded with the platform default charset.
                JSONObject jsonObject = new JSONObject(new String(out.toByteArray()));
                return jsonObject.optString("mappingMD5");
            } catch (IOException | JSONException e) {
                Logger.error(e);
                throw e;
            } finally {
                closeAll(bufferedInputStream, out);
            }
        } catch (IOException | JSONException e) {
            Logger.error(e);
        }
        return "";
    }

    public static boolean isDebuggable(Context context) {
        try {
            // Any failure counts as not debuggable, so readMappingMd5 then goes on to read the
            // asset.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null) return false;
            return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Truncated percentage of free blocks on the data partition. Below API 18 it uses the
     * int-returning StatFs getters, and the long ones from then on. Any Throwable gives -1.
     */
    public static int getDataFreePercent() {
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockCount = stat.getBlockCount();
                long availableBlocks = stat.getAvailableBlocks();
                // This is the percentage of blocks available, truncated: 2500 of 10000 blocks
                // gives 25. A zero count gives NaN or infinity, which the int cast turns into 0 or
                // Integer.MAX_VALUE.
                return (int) (availableBlocks * 100.0F / blockCount);
            }else {
                long blockCount = stat.getBlockCountLong();
                long availableBlocks = stat.getAvailableBlocksLong();
                return (int) (availableBlocks * 100.0F / blockCount);
            }
        } catch (Throwable e) {
            Logger.error(e);
            return -1;
        }
    }

    /**
     * Same calculation for primary external storage. Any Throwable, such as a storage path StatFs
     * can't read, gives -1.
     */
    public static int getExternalFreePercent() {
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockCount = stat.getBlockCount();
                long availableBlocks = stat.getAvailableBlocks();
                return (int) (availableBlocks * 100.0F / blockCount);
            }else {
                long blockCount = stat.getBlockCountLong();
                long availableBlocks = stat.getAvailableBlocksLong();
                return (int) (availableBlocks * 100.0F / blockCount);
            }

        } catch (Throwable e) {
            Logger.error(e);
            return -1;
        }
    }

    public static int getOrientation(Context context) {
        // Portrait maps to 2; landscape, undefined and every other value map to 1.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 1;
    }

    private static final String MEM_TOTAL = "MemTotal";

    /**
     * Reads MemTotal from /proc/meminfo once; synchronized so that concurrent first callers read
     * the file only once. For example, "3857236 kB" is upper-cased to "3857236 KB", which gives
     * 3857236 × 1024 = 3949809664 bytes. A missing key, unknown unit or bad number stores 0, so
     * the file is not read again.
     */
    public static synchronized long getTotalMemory() {
        if (totalMemory == -1L) {
            long bytesTotal = 0;
            String mem = readKeyValue(new File("/proc/meminfo"), MEM_TOTAL);
            if (!TextUtils.isEmpty(mem)) {
                mem = mem.toUpperCase(Locale.US);
                try {
                    if (mem.endsWith("KB"))
                        bytesTotal = parseMemValue(mem, "KB", 1024);
                    else if (mem.endsWith("MB"))
                        bytesTotal = parseMemValue(mem, "MB", 1024 * 1024);
                    else if (mem.endsWith("GB"))
                        bytesTotal = parseMemValue(mem, "GB", 1024 * 1024 * 1024);
                    else
                        Logger.warn("Unexpected meminfo format while computing RAM: %s", mem);

                } catch (NumberFormatException e) {
                    Logger.warn("Unexpected meminfo format while computing RAM: %s\n%s", mem, Log.getStackTraceString(e));
                }
            }
            totalMemory = bytesTotal;
        }
        return totalMemory;
    }

    /**
     * Returns the value after the first colon on the first line whose key matches exactly, with
     * the spaces around the colon dropped. For example, "MemTotal:   3857236 kB" gives "3857236
     * kB". It returns null if the file is missing, the key is absent or reading fails.
     */
    public static String readKeyValue(File file, String key) {
        String results = null;
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file), 1024);
                String line;
                while ((line = reader.readLine()) != null) {
                    // A split limit of 2 keeps any further colons inside the value.
                    String[] tokens = Pattern.compile("\\s*:\\s*").split(line, 2);
                    if (tokens.length > 1 && tokens[0].equals(key)) {
                        results = tokens[1];
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                closeWithMessage(reader, "Failed to close system file reader.");
            }
        }
        return results;
    }

    /**
     * Unlike closeQuietly, logs the IOException instead of swallowing it silently.
     */
    public static void closeWithMessage(Closeable closeable, String errorMessage) {
        if (closeable != null)
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.error(e);
            }
    }

    public static long parseMemValue(String line, String unit, int multiplier) {
        // Takes the text before the first match of the unit, trims it and scales it. For example,
        // ("3857236 KB", "KB", 1024) gives 3949809664. A non-numeric prefix throws
        // NumberFormatException, which getTotalMemory catches.
        return Long.parseLong(line.split(unit)[0].trim()) * multiplier;
    }

    /**
     * Returns availMem in bytes from ActivityManager.MemoryInfo, or -1 on any Throwable.
     */
    public static long getAvailMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return info.availMem;
        } catch (Throwable e) {
            Logger.error(e);
            return -1;
        }
    }

    public static Activity getTopActivity() {
        // This may be null; getPageName checks for that.
        return Bootstrap.getCurrentActivity();
    }

    /**
     * With no activity, returns a sentinel name. With simple false, it returns the full class name
     * unless the provider gives a non-empty name that differs from the simple class name. For
     * example, provider "MainActivity" for com.app.MainActivity still gives
     * "com.app.MainActivity". With simple true, it returns the provider name if non-empty, else
     * the simple class name.
     */
    public static String getPageName(boolean simple) {
        Activity activity = getTopActivity();
        if (activity == null)
            return "DO_NOT_EXIT_ACTIVITY";
        String providerPageName = null;
        UserStrategy crashStrategy = CrashConfig.strategy;
        if (crashStrategy != null && crashStrategy.getPageNameProvider() != null)
            providerPageName = crashStrategy.getPageNameProvider().getPageName(activity);
        Class<? extends Activity> clazz = activity.getClass();
        String simpleName = clazz.getSimpleName();
        String fullName = clazz.getName();
        if (!simple) {
            if (TextUtils.isEmpty(providerPageName) || simpleName.equals(providerPageName))
                return fullName;
            return providerPageName;
        }
        return TextUtils.isEmpty(providerPageName) ? simpleName : providerPageName;
    }
}

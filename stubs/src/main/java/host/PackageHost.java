/*
 * Host stand-in for the device's package installer and its hidden calls that android-all 15
 * lacks (PackageManager.installPackage with an IPackageInstallObserver, and
 * IPackageManager.setLicensePermissions). Installs and deletes are recorded in Robolectric's
 * package manager, with the result callback and the package broadcasts the device sends.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class PackageHost {

    private static final String TAG = "PackageHost";
    private static final int INSTALL_SUCCEEDED = 1;
    private static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
    private static final int INSTALL_FAILED_INVALID_APK = -2;
    private static final int DELETE_SUCCEEDED = 1;
    private static final int DELETE_FAILED_INTERNAL_ERROR = -1;

    private static final Set<String> licensed = Collections.synchronizedSet(new LinkedHashSet<String>());

    private PackageHost() {
    }

    /**
     * Installs the APK at apk: its package name and version come from the archive. A package
     * already installed is replaced only with PackageManager.INSTALL_REPLACE_EXISTING in flags, and
     * keeps its uid and its record, with the archive's version. The observer (may be null) gets
     * the package name and the result code.
     */
    public static void installPackage(PackageManager pm, Uri apk, IPackageInstallObserver observer,
            int flags, String installer) {
        // Runs on the caller's thread and calls the observer before it returns, whereas the
        // device's installer works asynchronously and reports to the observer later.
        PackageInfo info = readArchive(pm, apk.getPath());
        String name = info == null ? null : info.packageName;
        int code;
        if (name == null) {
            code = INSTALL_FAILED_INVALID_APK;
        } else {
            PackageInfo old = installedInfo(pm, name);
            // Only INSTALL_REPLACE_EXISTING is read from flags, and a replacement is not checked
            // against the installed package's signatures, whereas the device's installer rejects
            // an update signed with a different certificate (INSTALL_FAILED_UPDATE_INCOMPATIBLE).
            if (old != null && (flags & PackageManager.INSTALL_REPLACE_EXISTING) == 0) {
                code = INSTALL_FAILED_ALREADY_EXISTS;
            } else {
                if (info.applicationInfo == null) {
                    info.applicationInfo = new ApplicationInfo();
                }
                int uid = old != null && old.applicationInfo != null ? old.applicationInfo.uid : nextUid(pm);
                info.applicationInfo.packageName = name;
                info.applicationInfo.uid = uid;
                ShadowPackageManager shadow = Shadows.shadowOf(pm);
                shadow.getDeletedPackages().remove(name);
                if (old == null) {
                    info.applicationInfo.dataDir = dataDir(name);
                    shadow.installPackage(info);
                } else { // the installed record (components, meta-data) takes the new version
                    shadow.getInternalMutablePackageInfo(name).setLongVersionCode(info.getLongVersionCode());
                    shadow.getInternalMutablePackageInfo(name).versionName = info.versionName;
                }
                shadow.setNameForUid(uid, name);
                shadow.setPackagesForUid(uid, name);
                if (installer != null) {
                    pm.setInstallerPackageName(name, installer);
                }
                DeviceServices.installed(name);
                announce(name, uid, old != null);
                code = INSTALL_SUCCEEDED;
            }
        }
        Log.i(TAG, "install " + apk + " -> " + name + " version " + (info == null ? "-" : info.versionCode)
                + " result " + code);
        if (observer != null) {
            try {
                observer.packageInstalled(name, code);
            } catch (RemoteException e) {
                Log.w(TAG, "install observer failed", e);
            }
        }
    }

    /** Deletes an installed package and sends PACKAGE_REMOVED; the observer (may be null) gets the result. */
    public static void deletePackage(PackageManager pm, String name, IPackageDeleteObserver observer, int flags) {
        PackageInfo old = installedInfo(pm, name);
        // flags is ignored: EXTRA_DATA_REMOVED is always true and only PACKAGE_REMOVED is sent,
        // whereas the device keeps the data and sends it false when deleting with its
        // DELETE_KEEP_DATA flag, and also sends PACKAGE_FULLY_REMOVED when the data goes.
        int code = DELETE_FAILED_INTERNAL_ERROR;
        if (old != null) {
            Shadows.shadowOf(pm).deletePackage(name);
            DeviceServices.deleted(name);
            Intent removed = packageIntent(Intent.ACTION_PACKAGE_REMOVED, name,
                    old.applicationInfo == null ? 0 : old.applicationInfo.uid, false);
            removed.putExtra(Intent.EXTRA_DATA_REMOVED, true);
            app().sendBroadcast(removed);
            code = DELETE_SUCCEEDED;
        }
        Log.i(TAG, "delete " + name + " result " + code);
        if (observer != null) {
            try {
                observer.packageDeleted(name, code);
            } catch (RemoteException e) {
                Log.w(TAG, "delete observer failed", e);
            }
        }
    }

    /** Grants pkg the permissions of its licence: recorded for the host to read back. */
    public static void setLicensePermissions(IPackageManager ipm, String pkg) throws RemoteException {
        licensed.add(pkg);
        Log.i(TAG, "licence permissions granted to " + pkg);
    }

    public static boolean hasLicensePermissions(String pkg) {
        return licensed.contains(pkg);
    }

    /** The package name, versionCode and versionName of an APK file, or null when it has none. */
    public static PackageInfo readArchive(PackageManager pm, String path) {
        try {
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_PERMISSIONS);
            if (info != null && info.packageName != null) {
                return info;
            }
        } catch (Throwable t) {
            Log.d(TAG, "archive not parsed by the package manager: " + t);
        }
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) {
                return null;
            }
            byte[] xml = new byte[(int) entry.getSize()];
            try (InputStream in = zip.getInputStream(entry)) {
                int n = 0;
                int r;
                while (n < xml.length && (r = in.read(xml, n, xml.length - n)) > 0) {
                    n += r;
                }
            }
            return parseManifest(xml);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "unreadable archive " + path + ": " + e);
            return null;
        }
    }

    /** Reads package, versionCode, versionName and the uses-permission names of a binary manifest. */
    private static PackageInfo parseManifest(byte[] xml) {
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        String[] strings = null;
        PackageInfo info = null;
        List<String> permissions = new ArrayList<String>();
        int pos = b.getShort(2) & 0xffff;
        while (pos + 8 <= xml.length) {
            int type = b.getShort(pos) & 0xffff;
            int headerSize = b.getShort(pos + 2) & 0xffff;
            if (type == 0x0001) {
                strings = readStrings(b, pos, headerSize);
            } else if (type == 0x0102 && strings != null) {
                int ext = pos + headerSize;
                String element = strings[b.getInt(ext + 4)];
                if (info == null) {
                    info = new PackageInfo();
                    info.packageName = (String) attribute(b, strings, ext, "package");
                    Object versionCode = attribute(b, strings, ext, "versionCode");
                    info.versionCode = versionCode instanceof Integer ? (Integer) versionCode
                            : versionCode != null ? Integer.parseInt((String) versionCode) : 0;
                    Object versionName = attribute(b, strings, ext, "versionName");
                    info.versionName = versionName != null ? versionName.toString() : null;
                } else if ("uses-permission".equals(element)) {
                    permissions.add((String) attribute(b, strings, ext, "name"));
                }
            }
            pos += b.getInt(pos + 4);
        }
        if (info != null && !permissions.isEmpty()) {
            info.requestedPermissions = permissions.toArray(new String[0]);
            info.requestedPermissionsFlags = new int[permissions.size()];
        }
        return info;
    }

    /** An element's attribute: its string, else its integer value, else null when absent. */
    private static Object attribute(ByteBuffer b, String[] strings, int ext, String name) {
        int first = ext + (b.getShort(ext + 8) & 0xffff);
        int size = b.getShort(ext + 10) & 0xffff;
        int count = b.getShort(ext + 12) & 0xffff;
        for (int i = 0; i < count; i++) {
            int a = first + i * size;
            int nameIndex = b.getInt(a + 4);
            if (nameIndex >= 0 && name.equals(strings[nameIndex])) {
                int raw = b.getInt(a + 8);
                int dataType = b.get(a + 15) & 0xff;
                int data = b.getInt(a + 16);
                return raw >= 0 ? strings[raw] : dataType == 0x03 ? strings[data] : (Object) data;
            }
        }
        return null;
    }

    private static String[] readStrings(ByteBuffer b, int pos, int headerSize) {
        String[] strings = new String[b.getInt(pos + 8)];
        boolean utf8 = (b.getInt(pos + 16) & 0x100) != 0;
        int start = pos + b.getInt(pos + 20);
        for (int i = 0; i < strings.length; i++) {
            int p = start + b.getInt(pos + headerSize + i * 4);
            int len;
            if (utf8) {
                p += (b.get(p) & 0x80) != 0 ? 2 : 1;
                len = b.get(p) & 0xff;
                if ((len & 0x80) != 0) {
                    len = ((len & 0x7f) << 8) | (b.get(p + 1) & 0xff);
                    p++;
                }
                strings[i] = new String(b.array(), p + 1, len, StandardCharsets.UTF_8);
            } else {
                len = b.getShort(p) & 0xffff;
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7fff) << 16) | (b.getShort(p + 2) & 0xffff);
                    p += 2;
                }
                strings[i] = new String(b.array(), p + 2, len * 2, StandardCharsets.UTF_16LE);
            }
        }
        return strings;
    }

    private static PackageInfo installedInfo(PackageManager pm, String name) {
        try {
            return pm.getPackageInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A new package's data folder (the device's /data/data/NAME). */
    private static String dataDir(String name) {
        try {
            return Files.createTempDirectory(name).toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app id after the highest one in use. */
    static int nextUid(PackageManager pm) {
        int appId = Math.max(Process.FIRST_APPLICATION_UID, UserHandle.getAppId(Process.myUid()));
        for (PackageInfo p : pm.getInstalledPackages(0)) {
            if (p.applicationInfo != null) {
                appId = Math.max(appId, UserHandle.getAppId(p.applicationInfo.uid));
            }
        }
        return appId + 1;
    }

    /** A new package: PACKAGE_ADDED. A replaced one: the old one removed and the new one added, then replaced. */
    private static void announce(String name, int uid, boolean replacing) {
        Context app = app();
        if (replacing) {
            app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, name, uid, true));
        }
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, name, uid, replacing));
        if (replacing) {
            app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REPLACED, name, uid, true));
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(name));
        }
    }

    private static Intent packageIntent(String action, String name, int uid, boolean replacing) {
        Intent intent = new Intent(action, Uri.fromParts("package", name, null));
        intent.putExtra(Intent.EXTRA_UID, uid);
        if (replacing) {
            intent.putExtra(Intent.EXTRA_REPLACING, true);
        }
        return intent;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}

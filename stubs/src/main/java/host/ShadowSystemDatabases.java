/*
 * Host stand-in for the device's system databases that 001 opens by path
 * (/data/system/enterprise.db and /data/system/dmappmgr.db): the path is redirected to this
 * run's folder, where fill() writes the tables and columns 001 reads, with the source admin's rows.
 */
package host;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SQLiteDatabase.class)
public class ShadowSystemDatabases {

    static File dir;

    @Implementation
    protected static SQLiteDatabase openDatabase(String path, SQLiteDatabase.CursorFactory factory, int flags) {
        if (dir != null && path.startsWith("/data/system/")) {
            path = new File(dir, path.substring("/data/system/".length())).getPath();
        }
        return SQLiteDatabase.openDatabase(path, factory, flags, null);
    }

    /** A new folder with the source admin's rows (srcUid) and the agent's admin row. */
    static void fill(int srcUid, String source, int agentUid, String agent) throws Exception {
        dir = Files.createTempDirectory("system").toFile();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "enterprise.db"), null);
        db.execSQL("CREATE TABLE ADMIN_INFO (adminUid INTEGER, adminName TEXT, canRemove INTEGER)");
        db.execSQL("CREATE TABLE PROXY_ADMIN_INFO (adminUid INTEGER, componentName TEXT, proxyUid INTEGER,"
                + " proxyComponentName TEXT, proxyType INTEGER, permissions TEXT)");
        db.execSQL("CREATE TABLE LICENSE (pkgName TEXT, pkgVersion TEXT)");
        db.execSQL("CREATE TABLE APPLICATION (adminUid INTEGER, packageName TEXT, controlState INTEGER)");
        db.execSQL("CREATE TABLE RESTRICTION (adminUid INTEGER, cameraEnabled INTEGER)");
        db.execSQL("INSERT INTO ADMIN_INFO VALUES (?, ?, 0)", new Object[] {srcUid, source + "/.AdminReceiver"});
        db.execSQL("INSERT INTO ADMIN_INFO VALUES (?, ?, 1)", new Object[] {agentUid, agent});
        db.execSQL("INSERT INTO LICENSE VALUES (?, '5.0')", new Object[] {source});
        db.execSQL("INSERT INTO APPLICATION VALUES (?, ?, 1)", new Object[] {srcUid, source});
        db.execSQL("INSERT INTO APPLICATION VALUES (?, 'com.example.app', 2)", new Object[] {srcUid});
        db.execSQL("INSERT INTO RESTRICTION VALUES (?, 0)", new Object[] {srcUid});
        db.close();
        db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "dmappmgr.db"), null);
        db.execSQL("CREATE TABLE ApplicationIcon (nameowner INTEGER, packageName TEXT)");
        db.execSQL("INSERT INTO ApplicationIcon VALUES (?, 'com.example.app')", new Object[] {srcUid});
        db.close();
    }

    /** The rows of a table, e.g. "enterprise.db", "APPLICATION"; empty without a filled folder. */
    public static String rows(String file, String table) {
        if (dir == null) {
            return "";
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, file).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.query(table, null, null, null, null, null, null)) {
            return DatabaseUtils.dumpCursorToString(c);
        } finally {
            db.close();
        }
    }
}

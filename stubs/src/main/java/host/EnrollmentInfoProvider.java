/*
 * Stand-in for the express app's (and the base app's) enrollment-info provider:
 * content://com.sec.enterprise.knox.express.provider/umcagentparam and
 * content://com.sec.enterprise.knox.cloudmdm.smdms.provider/umcagentparam. A query answers one row,
 * column KEY_UMC_AGENT_ENROLLMENT_INFO: Base64 of the Gson JSON of EnrollmentInfo it was given
 * (its keyPair left out: the agent's plain Gson cannot build a KeyPair).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import org.robolectric.shadows.ShadowContentResolver;

public class EnrollmentInfoProvider extends ContentProvider {

    private final String json;

    public EnrollmentInfoProvider(String json) {
        JsonObject info = JsonParser.parseString(json).getAsJsonObject();
        info.remove("keyPair");
        this.json = info.toString();
    }

    /** Registers a provider serving the given JSON at both authorities, as the device's apps do. */
    public static void register(String json) {
        EnrollmentInfoProvider provider = new EnrollmentInfoProvider(json);
        ShadowContentResolver.registerProviderInternal("com.sec.enterprise.knox.express.provider", provider);
        ShadowContentResolver.registerProviderInternal("com.sec.enterprise.knox.cloudmdm.smdms.provider", provider);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"KEY_UMC_AGENT_ENROLLMENT_INFO"});
        cursor.addRow(new Object[] {Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)});
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

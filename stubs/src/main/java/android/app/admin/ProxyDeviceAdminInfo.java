/*
 * Stand-in for the vendor platform's proxy device admin record: a device admin that acts through
 * a receiver (its ResolveInfo), with a type, a label, description and icon, and the permissions it
 * requested. Built either from a package's receiver (type 1: the receiver's label and description,
 * no icon, the package's requested permissions) or from a description given by the caller
 * (type 2: what was given).
 */
package android.app.admin;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProxyDeviceAdminInfo {

    static final int TYPE_PACKAGE = 1;
    static final int TYPE_DESCRIBED = 2;

    private final ResolveInfo receiver;
    private final int type;
    private final List<String> requestedPermissions;
    private final String label;
    private final String description;
    private final byte[] icon;

    /**
     * The receiver's package must be installed. A package that requests no permission gives a
     * list holding one null entry.
     */
    public ProxyDeviceAdminInfo(ResolveInfo receiver, Context context)
            throws PackageManager.NameNotFoundException {
        String[] requested = context.getPackageManager().getPackageInfo(
                receiver.activityInfo.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
        this.receiver = receiver;
        this.type = TYPE_PACKAGE;
        this.label = null;
        this.description = null;
        this.icon = null;
        this.requestedPermissions = requested != null && requested.length > 0
                ? new ArrayList<String>(Arrays.asList(requested))
                : new ArrayList<String>(Arrays.asList((String) null));
    }

    public ProxyDeviceAdminInfo(ResolveInfo receiver, String name, String description, byte[] icon,
            List<String> requestedPermissions) {
        this.receiver = receiver;
        this.type = TYPE_DESCRIBED;
        this.label = name;
        this.description = description;
        this.icon = icon;
        this.requestedPermissions = requestedPermissions;
    }

    public ResolveInfo getReceiver() {
        return receiver;
    }

    public ComponentName getComponent() {
        return new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name);
    }

    public int getType() {
        return type;
    }

    public String getLabel(PackageManager pm) {
        return label != null ? label : receiver.loadLabel(pm).toString();
    }

    /** The given description, else the receiver's description resource, else null. */
    public String getDescription(PackageManager pm) {
        if (description != null || receiver.activityInfo.descriptionRes == 0) {
            return description;
        }
        CharSequence text = pm.getText(receiver.activityInfo.packageName, receiver.activityInfo.descriptionRes,
                receiver.activityInfo.applicationInfo);
        return text == null ? null : text.toString();
    }

    public byte[] getIcon() {
        return icon;
    }

    public List<String> getRequestedPermissions() {
        return requestedPermissions;
    }
}

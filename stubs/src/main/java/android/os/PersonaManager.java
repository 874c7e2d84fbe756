/*
 * Stand-in for the vendor platform's persona (container) manager, getSystemService("persona").
 * The containers are the device's users with an id of 100 or more, as the host's UserManager
 * lists them (the host adds a container by adding such a user).
 */
package android.os;

import android.content.Context;
import android.content.pm.UserInfo;
import java.util.ArrayList;
import java.util.List;

public class PersonaManager {

    static final int MIN_PERSONA_ID = 100;

    private final Context context;

    public PersonaManager(Context context) {
        this.context = context;
    }

    public int[] getPersonaIds() {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        List<Integer> ids = new ArrayList<Integer>();
        List<UserInfo> users = um == null ? null : um.getUsers();
        if (users != null) {
            for (UserInfo user : users) {
                if (user.id >= MIN_PERSONA_ID) {
                    ids.add(user.id);
                }
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}

/*
 * Stand-in for the vendor platform's persona (container) uid helpers. A persona is a user whose
 * id is 100 or more; its uids are the user's uids, so the arithmetic is UserHandle's.
 */
package android.os;

public final class PersonaHandle {

    private PersonaHandle() {
    }

    /** The persona (user) a uid belongs to. */
    public static int getPersonaId(int uid) {
        return UserHandle.getUserId(uid);
    }

    /** The uid of appUid's app in the given persona. */
    public static int getUid(int personaId, int appUid) {
        return UserHandle.getUid(personaId, UserHandle.getAppId(appUid));
    }
}

/*
 * Stand-in for the vendor platform's container configuration type: a named configuration and the
 * containers (persona ids) it is applied to. The host creates the types a device starts with.
 */
package com.sec.enterprise.knox.container;

import java.util.ArrayList;
import java.util.List;

public class KnoxConfigurationType {

    private final String name;
    private final List<Integer> personaIds = new ArrayList<Integer>();

    public KnoxConfigurationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The same configuration under another name, applied to no container yet. */
    public KnoxConfigurationType clone(String newName) {
        return new KnoxConfigurationType(newName);
    }

    public void addPersonaId(int personaId) {
        if (!personaIds.contains(personaId)) {
            personaIds.add(personaId);
        }
    }

    boolean appliesTo(int personaId) {
        return personaIds.contains(personaId);
    }
}

package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

/**
 * An entry of the built-in equipment catalogue, which comes from the server. It is read-only, and
 * Equipment refers to it.
 */
@ParseClassName("StaticEquipment")
public class StaticEquipment extends EquipmentBase {

    /**
     * Catalogue entries belong to no user.
     */
    @Override
    public boolean hasUserField() {
        return false;
    }

}

package com.norvelin.skysafari;

import com.norvelin.skysafari.scparse.Equipment;

/**
 * Told which piece of equipment the user picked in ScopeEquipmentFragment.
 */
public interface EquipmentPickerListener {

    void equipmentPicked(Equipment equipment);
}

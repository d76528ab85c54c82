package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.UserData;

/**
 * Adds a piece of equipment of the type equipmentType: the equipment screen for a new item with
 * that type's defaults, which joins the user's equipment when the screen is first left.
 */
public class AddEquipmentFragment extends EquipmentFragment {
    String equipmentType;
    private boolean added;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (currentEquipment == null)
            currentEquipment = Equipment.createForType(equipmentType);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!added) {
            added = true;
            UserData.currentUserData().addObject((Equipment) currentEquipment, null);
        }
    }
}

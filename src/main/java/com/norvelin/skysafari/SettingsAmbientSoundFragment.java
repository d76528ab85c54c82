/*
 * Lists ambient sounds as radio buttons and saves the tapped one in Settings. refreshSoundList
 * builds two name lists: bundled assets with an empty "none" entry first, then the .mp3 files in
 * the documents directory. It then brings the radio group's children into that same order. onClick
 * turns a button's child index back into a list entry, so that ordering must hold between
 * refreshes.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.util.ArrayList;

public class SettingsAmbientSoundFragment extends CustomTitleFragment implements View.OnClickListener
{
    private Settings settings;
    private ArrayList<String> stdSounds;
    private ArrayList<String> customSounds;
    private RadioGroup radioGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        settings = SkySafariActivity.currentInstance.settings;
        mainView = inflater.inflate(R.layout.settings_ambientsound, container, false);
        installCustomTitle(getString(R.string.SettingsAmbientSoundFragmentTitle));

        radioGroup = (RadioGroup) mainView.findViewById(R.id.settingsAmbientSound_soundGroup);
        refreshSoundList();
        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshSoundList();
    }

    void refreshSoundList()
    {
        SkySafariData data = SkySafariData.getInstance();
        String list[] = data.listAssetsForDir(AmbientSoundMgr.AMBIENT_SOUNDS_DIR);

        stdSounds = new ArrayList<>();
        // The empty entry is the "none" choice and always sits at index 0.
        stdSounds.add("");
        if (list != null)
        {
            for (String name : list)
            {
                // Empty names and names starting with a dot are skipped.
                if (name.length() > 0 && !name.startsWith("."))
                    stdSounds.add(name);
            }
        }
        customSounds = new ArrayList<>();
        File dir = new File(Utility.getDocsDir());
        list = dir.list();

        if (list != null)
        {
            for (String name : list)
            {
                if (name.endsWith(".mp3"))
                    customSounds.add(name);
            }
        }

        // Drops buttons from the first one that no longer matches the list, so indices stay aligned.
        ArrayList<String> keys = new ArrayList<>(stdSounds);
        for (String name : customSounds)
            keys.add("${Documents}/" + name);
        // Example: with buttons tagged "" and "b.mp3" and keys "", "a.mp3" and "b.mp3", keep is 1.
        // "b.mp3" is removed, then refreshButton appends "a.mp3" and "b.mp3", so the children
        // match the keys again.
        int keep = 0;
        while (keep < radioGroup.getChildCount() && keep < keys.size()
            && keys.get(keep).equals(radioGroup.getChildAt(keep).getTag()))
            keep++;
        radioGroup.removeViews(keep, radioGroup.getChildCount() - keep);

        for (int i = 0; i < stdSounds.size(); i++)
        {
            refreshButton("", stdSounds.get(i));
        }

        for (int i = 0; i < customSounds.size(); i++)
        {
            refreshButton("${Documents}/", customSounds.get(i));
        }

    }

    /**
     * Buttons are found by a tag holding the stored setting value; the displayed text has the extension removed. The stored
     * setting keeps the extension and the prefix.
     */
    private void refreshButton(String prefix, String name)
    {
        String buttonName;
        RadioButton button;

        buttonName = name.length() > 0 ? Utility.removeExtention(name) :
            getString(R.string.SettingsAmbientSoundNoneMenuItem);
        // An existing button with this tag is reused; otherwise a new one is appended at the end
        // of the group.
        View found = radioGroup.findViewWithTag(prefix + name);
        if (found == null)
        {
            button = new SSRadioButton(getActivity());
            button.setTag(prefix + name);
            radioGroup.addView(button);
            button.setText(name.length() > 0 ? Utility.removeExtention(name) :
                getString(R.string.SettingsAmbientSoundNoneMenuItem));
            button.setOnClickListener(this);
        }
        else
        {
            button = (RadioButton) found;
        }
        // Only a button whose tag equals the stored setting is checked here.
        if (settings.getAmbientSound().equals(prefix + name))
            button.setChecked(true);
    }

    @Override
    public void onClick(View v)
    {
        int childCount = radioGroup.getChildCount();
        int i;

        // Finds the clicked button's index among the group's children; a view that isn't a child
        // is ignored.
        for (i = 0; i < childCount; i++)
        {
            if (radioGroup.getChildAt(i) == v)
                break;
        }
        if (i == childCount)
            return;
        // Indices below stdSounds.size() are bundled sounds, and the rest, minus that size, index
        // customSounds. With 3 bundled entries, child 4 selects customSounds[1], which is saved
        // with the "${Documents}/" prefix.
        if (i < stdSounds.size())
        {
            settings.setAmbientSound(stdSounds.get(i));
        }
        else if ((i -= stdSounds.size()) < customSounds.size())
        {
            settings.setAmbientSound("${Documents}/" + customSounds.get(i));
        }
    }
}

/*
 * Enumerates the CT presets, each with a label resource, two int values and a flag for the ones
 * offered by default, and builds the lists the preset pickers show.
 */
package com.ixrivan.imaiosecaseviewerandroid.navigation;

import com.ixrivan.imaiosecaseviewerandroid.R;

import java.util.ArrayList;
import java.util.List;

public enum PresetCT {
    /**
     * DEFAULT and DYNAMIC carry -1 for both values and are the only presets flagged by default.
     */
    DEFAULT(R.string.preset_default, -1, -1, true),
    DYNAMIC(R.string.preset_dynamic, -1, -1, true),

    // others presets
    LUNGS(R.string.preset_lungs, -700, 1400, false),
    BONE(R.string.preset_bone, 300, 1500, false),
    BRAIN(R.string.preset_brain, 50, 100, false),
    ABDOMEN(R.string.preset_abdomen, 40, 350, false);

    public int labelId, wl, ww;
    public boolean byDefault;

    PresetCT(int labelId, int wl, int ww, boolean byDefault) {
        this.labelId = labelId;
        this.wl = wl;
        this.ww = ww;
        this.byDefault = byDefault;
    }

    /**
     * Flagged presets in declaration order, without DYNAMIC when isStatic: true gives [DEFAULT],
     * false gives [DEFAULT, DYNAMIC].
     */
    public static List<PresetCT> getDefaultsPreset(boolean isStatic){
        List<PresetCT> datas = new ArrayList<>();

        for (PresetCT preset : PresetCT.values()){
            if(!isStatic || preset != DYNAMIC){
                if(preset.byDefault)
                    datas.add(preset);
            }
        }

        return datas;
    }

    /**
     * All presets in declaration order, with DYNAMIC dropped when isStatic: five entries for true,
     * six for false.
     */
    public static List<PresetCT> getCTPreset(boolean isStatic){
        List<PresetCT> datas = new ArrayList<>();

        for (PresetCT preset : PresetCT.values()){
            if(!isStatic || preset != DYNAMIC)
                datas.add(preset);
        }

        return datas;
    }
}

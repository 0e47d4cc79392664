/*
 * Declared with the model's preset type U, so sendPresetsForModel, isPresetActiveForModel and
 * getPausedPreset all take or return that one type. getType and getTypeForHashMap return
 * java.lang.reflect.Type values, which unlike Class objects can carry U's type arguments.
 */
package com.brivono.api.models.interfaces;

import com.norbeza.api.models.FPModel;

import java.lang.reflect.Type;

/**
 * What each Connect model tells its base class: its command codes, its presets and the types
 * its presets are stored as.
 */
public interface FPSCModelInterface<U> {

    int getVolumeChangeType();

    int getSoundTimerChangeValue();

    byte[] getMovementTimerRequest(FPModel.TIMER_SETTING arTimerSetting);

    void sendPresetsForModel(U arPresetModel);

    boolean isPresetActiveForModel(U arPresetModel);

    U getPausedPreset();

    Type getType();

    Type getTypeForHashMap();

    void checkActiveFeaturesAfterModelUpdate(boolean arIsAnyFeatureActive);
}

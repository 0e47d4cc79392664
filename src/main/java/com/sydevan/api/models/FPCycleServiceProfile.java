package com.sydevan.api.models;

/**
 * <p> This class represents the FPCycleServiceProfile which is the Smart Cycle child object (leaf) of a
 * parent object that inherits from it.
 * </p>
 */
public class FPCycleServiceProfile extends FPCycleBaseServiceProfile{

    /**
     * Binds this service profile to the given cycle model.
     */
    public FPCycleServiceProfile(FPCycleModel arModel) {
        super(arModel);
    }
}

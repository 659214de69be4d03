/*
 * Chooses a fixed frame rate from the head unit's model type, read again on each call instead of
 * cached.
 */
package com.bosch.myspin.keyboardlib;

public class FrameRateProvider implements FrameRateProviderInterface {
    private final HeadUnitModel model;

    public FrameRateProvider(HeadUnitModel headUnitModel) {
        model = headUnitModel;
    }
    @Override
    public int getFrameRate() {
        switch (model.getModelType()) {
            case NLI:
                return 15;
            case MLA:
            case NGI:
            case PCV:
                return 20;
            // Every model type not listed above gets 30.
            default:
                return 30;
        }
    }
}

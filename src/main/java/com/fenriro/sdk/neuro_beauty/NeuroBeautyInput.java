package com.fenriro.sdk.neuro_beauty;

import androidx.annotation.Keep;

/**
 * This class represents input data for NeuroBeauty calls
 */
@Keep
public final class NeuroBeautyInput {

    /**
     * All fields are final and public, and the getters return the same values, so an instance
     * cannot change once built.
     */
    public final String lutPath;
    public final boolean lutOnlySkin;
    public final String tonePath;
    public final String blushPath;
    public final boolean blushAutoCorrection;
    public final String eyePath;
    public final boolean applyScleraMod;
    public final boolean applyEyeFiltration;
    public final String eyelashPath;
    public final boolean applyLipsMorphing;
    public final SelectedLips lipsMorphingMode;
    /**
     * No range is enforced for the coefficient here.
     */
    public final float lipsMorphingCoef;

    /**
     * @param lutPath               path to the LUT
     * @param lutOnlySkin           switch for applying the LUT only to the skin
     * @param tonePath              path to the tone
     * @param blushPath             path to the blush
     * @param blushAutoCorrection   switch for automatic blush correction
     * @param eyePath               path to the eyes color
     * @param applyScleraMod        switch for applying "Sclera" Modification
     * @param applyEyeFiltration    switch for eye filtration
     * @param eyelashPath           path to the eyelash texture
     * @param applyLipsMorphing     switch for lips morphing
     * @param lipsMorphingMode      mode of the morphed area
     * @param lipsMorphingCoef      coefficient of lips morphing
     */
    public NeuroBeautyInput(String lutPath,
                            boolean lutOnlySkin,
                            String tonePath,
                            String blushPath,
                            boolean blushAutoCorrection,
                            String eyePath,
                            boolean applyScleraMod,
                            boolean applyEyeFiltration,
                            String eyelashPath,
                            boolean applyLipsMorphing,
                            SelectedLips lipsMorphingMode,
                            float lipsMorphingCoef) {
        // Only references are stored; nothing is validated or normalised, so null paths, a null
        // mode and any coefficient pass through unchanged.
        this.lutPath = lutPath;
        this.lutOnlySkin = lutOnlySkin;
        this.tonePath = tonePath;
        this.blushPath = blushPath;
        this.blushAutoCorrection = blushAutoCorrection;
        this.eyePath = eyePath;
        this.applyScleraMod = applyScleraMod;
        this.applyEyeFiltration = applyEyeFiltration;
        this.eyelashPath = eyelashPath;
        this.applyLipsMorphing = applyLipsMorphing;
        this.lipsMorphingMode = lipsMorphingMode;
        this.lipsMorphingCoef = lipsMorphingCoef;
    }

    /**
     * Getters use the get prefix even for booleans and map one to one onto the public fields.
     */
    public boolean getApplyEyeFiltration() {
        return applyEyeFiltration;
    }

    public boolean getApplyLipsMorphing() {
        return applyLipsMorphing;
    }

    public boolean getApplyScleraMod() {
        return applyScleraMod;
    }

    public boolean getBlushAutoCorrection() {
        return blushAutoCorrection;
    }

    public String getBlushPath() {
        return blushPath;
    }

    public String getEyePath() {
        return eyePath;
    }

    public String getEyelashPath() {
        return eyelashPath;
    }

    public float getLipsMorphingCoef() {
        return lipsMorphingCoef;
    }

    public SelectedLips getLipsMorphingMode() {
        return lipsMorphingMode;
    }

    public boolean getLutOnlySkin() {
        return lutOnlySkin;
    }

    public String getLutPath() {
        return lutPath;
    }

    public String getTonePath() {
        return tonePath;
    }

    @Override
    public String toString() {
        // Single-line summary for logging; fields appear in declaration order and null paths print
        // as "null".
        return "NeuroBeautyInput{" +
                "lutPath=" + lutPath +
                ",lutOnlySkin=" + lutOnlySkin +
                ",tonePath=" + tonePath +
                ",blushPath=" + blushPath +
                ",blushAutoCorrection=" + blushAutoCorrection +
                ",eyePath=" + eyePath +
                ",applyScleraMod=" + applyScleraMod +
                ",applyEyeFiltration=" + applyEyeFiltration +
                ",eyelashPath=" + eyelashPath +
                ",applyLipsMorphing=" + applyLipsMorphing +
                ",lipsMorphingMode=" + lipsMorphingMode +
                ",lipsMorphingCoef=" + lipsMorphingCoef +
                "}";
    }
}

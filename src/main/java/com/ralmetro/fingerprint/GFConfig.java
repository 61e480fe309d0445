/*
 * Plain mutable holder for three chip values, filled by RalmetroFingerprintManager.getConfig.
 */
package com.ralmetro.fingerprint;

public class GFConfig {
    public int mChipType;
    public int mChipSeries;
    public int mEnrollingMinTemplates;
}

/*
 * Immutable value holding a level and two ratios narrowed to float; the shared DISABLED instance
 * also serves as a sentinel that toString recognizes by identity.
 */
package com.rensarix.veristream;

/**
 * A VeriStream score: a level from 0 (failing) to 5 (best) and the two fetch-rate ratios it was
 * derived from, media seconds delivered per second of download time over the whole session
 * (frbSys) and for the latest chunk (frbFt).
 */
public final class VeriStreamStatus {

    public static final VeriStreamStatus DISABLED = new VeriStreamStatus(0, 0.0f, 0.0f);

    private final int level;
    private final float frbSys;
    private final float frbFt;

    public VeriStreamStatus(int level, float frbSys, float frbFt) {
        this.level = level;
        this.frbSys = frbSys;
        this.frbFt = frbFt;
    }

    public int getLevel() {
        return level;
    }

    public float getFrbSys() {
        return frbSys;
    }

    public float getFrbFt() {
        return frbFt;
    }

    @Override
    public String toString() {
        // Identity, not field values, decides the disabled text, so a separately built status with
        // level 0 and zero ratios still prints as a normal level line.
        if (this == DISABLED) {
            return "VeriStream{disabled}";
        }
        return String.format("VeriStream{level=%d, frbSys=%.2f, frbFt=%.2f}", level, frbSys, frbFt);
    }
}

/*
 * Fifteen acceleration settings, each pairing a localized label resource with a factor read
 * through getFactor: LINEAR is 1.0, the seven constants before it run from 5.0 down to 1.25, and
 * the seven after it run from 0.88 down to 0.2.
 */
package uk.co.telvovik.SourcesPlayer;

import android.content.res.Resources;

enum Acceleration implements Described {
    
    NEG5(R.string.NEG5, 5.0f),
    NEG4(R.string.NEG4, 4.0f),
    NEG3(R.string.NEG3, 3.0f),
    NEG2(R.string.NEG2, 2.0f),
    NEG1P75(R.string.NEG1P75, 1.75f),
    NEG1P5(R.string.NEG1P5, 1.5f),
    NEG1P25(R.string.NEG1P25, 1.25f),

    LINEAR(R.string.LINEAR, 1.0f),
    
    PLUS1P25(R.string.PLUS1P25, 0.88f),
    PLUS1P5(R.string.PLUS1P5, 0.75f),
    PLUS1P75(R.string.PLUS1P75, 0.63f),
    PLUS2(R.string.PLUS2, 0.5f),
    PLUS3(R.string.PLUS3, 0.33f),
    PLUS4(R.string.PLUS4, 0.25f),
    PLUS5(R.string.PLUS5, 0.2f);

    @Override
    public String toString() {
        return getDescription();
    }

    @Override public String stdToString() {
        return super.toString();
    }

    /**
     * The label is resolved on first use and cached; if GlobalResources.resources is null at that
     * moment, the constant name is cached instead and kept for every later call.
     */
    private String description;
    @Override
    public String getDescription() {
        if (description == null) {
            Resources res = GlobalResources.resources;
            description = res == null ? stdToString() : res.getString(id);
        }
        return description;
    }

    private int id;
    private float factor;

    Acceleration(int desc, float factor_in) {
        id = desc;
        factor = factor_in;
    }

    public float getFactor() { return factor; }
}

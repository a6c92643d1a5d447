/*
 * Builds the stop positions and colours of a circular gradient from the first two colours and a
 * phase. generate validates the colours and calls calcWaveform. That method clamps the phase to
 * 0..1 and inverts it, then picks a three-stop layout at the ends and at half phase, or a
 * four-stop layout otherwise. Results go into reused member arrays read through getPositions and
 * getColours, so generate must run first, and each call overwrites the arrays returned before.
 */
package uk.co.telvovik.SourcesPlayer;

public class CircleWaveformGenerator implements WaveformGenerator {

    protected float[] circle_wave_pos;
    protected int[] circle_wave_colour;

    /**
     * Reused output buffers: calcWaveform modifies the position arrays in place, so their initial
     * values hold only until the first call.
     */
    protected final float[] pos3 = new float[] { 0, 1, 1 };
    protected final int[] col3 = new int[pos3.length];

    protected final float[] pos4 = new float[] { 0, 0.5f, 1, 1 };
    protected final int[] col4 = new int[pos4.length];


    @Override
    public boolean isPhaseDriven() { return true; }

    @Override
    public void generate(int[] colours, float radius, float phase, float smooth, int peak_invert_point) {
        // Throws for null or for fewer than two colours; only colours[0] and colours[1] are read.
        if (colours == null || colours.length < 2) throw new IllegalArgumentException("bad arg to CircleWaveformGenerator");
        calcWaveform(colours, radius, phase, smooth);
    }

    protected void calcWaveform(int[] colours, float radius, float phase, float smooth) {
        float l_smooth = 0.006f;

        if (phase <= 0.0f) {
            phase = 0.0f;
        }
        else if (phase >= 1.0f) {
            phase = 1.0f;
        }

        phase = 1.0f - phase;

        int low = colours[0];
        int high = colours[1];

        // phase at either end: fixed three-stop gradient
        if (phase <= 0.001 || phase >= 0.999) {
            col3[0] = low;
            col3[1] = high;
            // With the fixed l_smooth of 0.006, the stops become low at 0, high at 0.994 and low
            // again at 1, a narrow return ramp at the edge.
            if (l_smooth > 0) {
                col3[2] = low;
                pos3[1] = 1.0f - l_smooth;
            }
            else {
                col3[2] = high;
                pos3[1] = 1.0f;
            }

            circle_wave_pos = pos3;
            circle_wave_colour = col3;

        }
        else if (phase >= 0.499 && phase <= 0.501) {
            // half phase: same gradient with low and high swapped
            col3[0] = high;
            col3[1] = low;
            if (l_smooth > 0) {
                col3[2] = high;
                pos3[1] = 1.0f - l_smooth;
            }
            else {
                col3[2] = low;
                pos3[1] = 1.0f;
            }

            circle_wave_pos = pos3;
            circle_wave_colour = col3;

        }
        else {
            // For a phase up to 0.5, t = 2 × phase places the high stop at 1 − t, so that stop
            // moves inward as the phase grows.
            if (phase <= 0.5f) {
                pos4[0] = 0.0f;
                pos4[1] = 1.0f - (2.0f * phase);
                pos4[2] = 1.0f;
                pos4[3] = 1.0f;

                col4[0] = HSVColour.interpolateRGB(low, high, 2.0f * phase);
                col4[1] = high;
                col4[2] = HSVColour.interpolateRGB(high, low, 2.0f * phase);
                col4[3] = col4[2];
                if (l_smooth > 0) {
                    // join together to produce smoothing
                    col4[3] = col4[0];
                    // if can't fit the first gradient on, use the smaller
                    if ((2.0f * phase) > l_smooth) {
                        // leave one of the pairs out
                        pos4[2] = 1.0f - l_smooth;
                        col4[3] = col4[0];
                    }
                    else {
                        // smooth out both sides simultaneously
                        pos4[1] = 1.0f - l_smooth;
                        // This branch runs only when 2 × phase ≤ 0.006; for example, phase 0.002
                        // gives stops 0, 0.994, 1 and 1, with the last two colours equal to the
                        // first.
                        col4[3] = col4[2] = col4[0];
                    }
                }
            }
            else {
                // Example: input phase 0.3 inverts to 0.7, giving t = 0.4 and stops 0, 0.6, 0.994
                // and 1. The colours are interpolateRGB(high, low, 0.4), low, interpolateRGB(low,
                // high, 0.4), and then the first colour again.
                pos4[0] = 0.0f;
                pos4[1] = 1.0f - ((phase - 0.5f) * 2.0f);
                pos4[2] = 1.0f;
                pos4[3] = 1.0f;

                col4[0] = HSVColour.interpolateRGB(high, low, (phase - 0.5f) * 2.0f);
                col4[1] = low;
                col4[2] = HSVColour.interpolateRGB(low, high, (phase - 0.5f) * 2.0f);
                col4[3] = col4[2];
                if (l_smooth > 0) {
                    // join together to produce smoothing
                    col4[3] = col4[0];
                    // if can't fit the first gradient on, use the smaller
                    if (((phase - 0.5f) * 2.0f) > l_smooth) {
                        // leave one of the pairs out
                        pos4[2] = 1.0f - l_smooth;
                        col4[3] = col4[0];
                    }
                    else {
                        // smooth out both sides simultaneously
                        pos4[1] = 1.0f - l_smooth;
                        col4[3] = col4[2] = col4[0];
                    }
                }
            }

            circle_wave_pos = pos4;
            circle_wave_colour = col4;
        }
    }

    @Override
    public float[] getPositions() { return circle_wave_pos; }

    @Override
    public int[] getColours() { return circle_wave_colour; }
}

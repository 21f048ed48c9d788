/*
 * Runs a chain of shader passes over an image texture and its depth texture, producing a new
 * texture of the input's size. process gamma-adjusts the input at a reduced size. It then runs two
 * branches, each drawing two depth-aware passes and merging them with a weighted filter, and
 * combines the two branches with DualTextureGammaFilter. Finally it composes that result with the
 * original image and depth map at full size in TripleTextureFilter. All stages share the five
 * RenderTargets in blurPasses, so the step order decides which intermediate is still intact when
 * it is read. A GL context must be current for construction, process and release.
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glViewport;

import com.calvinia.muscle.editor.gl.util.RenderTarget;

public class BokehProcessor {
    /**
     * process reads entries 2 and 3 for one branch and 6 and 7 for the other; each pair becomes
     * that branch's two-component "weight" uniform.
     */
    private static final float[] offsets = {
        0.886528f, 5.268909f, 0.411259f, -0.548794f, 1.960518f, 1.558213f, 0.513282f, 4.56111f};
    /**
     * Public and shared: all six bokeh and weighted filters upload this whole array to their
     * "total" uniform on every draw, so editing it changes every pass.
     */
    public static final float[] kernelWeights = {
        0.98226106f, 2.929948f, 4.818783f, 6.477208f, 8.118013f, 9.755857f, 11.392231f,
        13.027635f, 14.662369f, 16.296595f, 17.930456f, 19.564026f, 21.197382f, 22.830585f, 24.463627f, 26.096542f,
        27.72934f, 29.362108f, 30.994808f, 32.62742f, 34.26003f, 35.89254f, 37.52499f, 39.15745f, 40.7899f,
        42.422287f, 44.054653f, 45.687054f, 47.31941f, 48.951744f, 50.58402f, 52.21632f, 53.848583f, 55.48089f,
        57.113068f, 58.745365f, 60.377632f, 62.009884f, 63.64196f, 65.27433f, 66.906624f, 68.53852f, 70.1708f,
        71.80323f, 73.435425f, 75.06749f, 76.699615f, 78.33195f, 79.9638f, 81.59591f, 83.2283f, 84.860565f,
        86.49261f, 88.12478f, 89.756966f, 91.38901f, 93.02098f, 94.653435f, 96.28554f, 97.91762f, 99.550064f,
        101.18221f, 102.81406f, 104.44636f, 106.07835f, 107.71098f, 109.3426f, 110.974724f, 112.606995f, 114.23917f,
        115.87137f, 117.50347f, 119.13592f, 120.767624f, 122.399666f, 124.03192f, 125.664185f, 127.2964f,
        128.92839f, 130.56007f, 132.19246f, 133.82483f, 135.45694f, 137.08833f, 138.7214f, 140.35352f, 141.98517f,
        143.61755f, 145.24992f, 146.88145f, 148.51524f, 150.14583f, 151.77888f, 153.41008f, 155.04233f, 156.67392f,
        158.3065f, 159.93939f, 161.57109f, 163.20316f, 164.83592f, 166.46669f, 168.0988f, 169.73128f, 171.36293f,
        172.99574f, 174.62839f, 176.2595f, 177.8929f, 179.52444f, 181.15558f, 182.78911f, 184.41925f, 186.05168f,
        187.68251f, 189.31514f, 190.9469f, 192.57866f, 194.21045f, 195.84248f, 197.47588f, 199.10727f, 200.73817f,
        202.37321f, 204.00424f, 205.63573f, 207.2679f, 208.89915f, 210.53145f, 212.16347f, 213.79507f, 215.42918f,
        217.05988f, 218.6911f, 220.32404f, 221.95462f, 223.5893f, 225.21962f, 226.85223f, 228.48407f, 230.11745f,
        231.74881f, 233.38045f, 235.01286f, 236.64322f, 238.27747f, 239.90987f, 241.54085f, 243.17358f, 244.80553f,
        246.43683f, 248.0679f, 249.7014f, 251.3342f, 252.9663f, 254.5964f, 256.2297f, 257.86066f, 259.4947f,
        261.12656f, 262.7582f, 264.39197f, 266.02457f, 267.65604f, 269.2862f, 270.91983f, 272.5544f, 274.18463f,
        275.8169f, 277.44925f, 279.0784f, 280.7133f, 282.34433f, 283.9761f, 285.6065f, 287.23987f, 288.8713f,
        290.50336f, 292.13654f, 293.76932f, 295.40063f, 297.03348f, 298.6621f, 300.29648f, 301.92902f, 303.56314f,
        305.1933f, 306.82565f, 308.45883f, 310.08984f, 311.7225f, 313.35446f, 314.98798f, 316.6177f, 318.25146f,
        319.8816f, 321.51566f, 323.14426f, 324.77863f, 326.4117f
    };

    /**
     * Passed to every bokeh and weighted filter as "maxRadius". It is kept as a float so it can go
     * straight to setMaxRadius.
     */
    private float blurRadius = 10.0f;
    private BokehFilterB bokehFilterB;
    private BokehFilterC bokehFilterC;
    private BokehFilter bokehFilter;
    private BokehFilterAlt bokehFilterAlt;
    private WeightedBokehFilterAlt weightedBokehFilterAlt;
    private WeightedBokehFilter weightedBokehFilter;
    private DualTextureGammaFilter dualTextureGammaFilter;
    private TripleTextureFilter tripleTextureFilter;
    private GammaFilter gammaFilter;


    /**
     * Slot roles: 0 and 1 are scratch for each branch's two passes, and 0 later holds the merged
     * branches. Slots 2 and 3 receive the branch results, 4 holds the gamma-adjusted input, and 2
     * is reused for the full-size output.
     */
    private RenderTarget[] blurPasses;

    public BokehProcessor() {
        bokehFilterB = new BokehFilterB();
        bokehFilterC = new BokehFilterC();
        bokehFilter = new BokehFilter();
        bokehFilterAlt = new BokehFilterAlt();
        weightedBokehFilterAlt = new WeightedBokehFilterAlt();
        weightedBokehFilter = new WeightedBokehFilter();
        dualTextureGammaFilter = new DualTextureGammaFilter();
        // Both gamma stages use 5.0 fixed here; only blur radius and focus depth can be changed
        // from outside.
        dualTextureGammaFilter.setGamma(5.0f);
        tripleTextureFilter = new TripleTextureFilter();
        gammaFilter = new GammaFilter();
        gammaFilter.setGamma(5.0f);
        
        blurPasses = new RenderTarget[5];
        for (int i = 0; i < blurPasses.length; i++) {
            blurPasses[i] = new RenderTarget();
        }
    }

    public void setBlurRadius(int blurRadius) {
        // Clamped to 1..20 before widening to float: 0 becomes 1.0, 35 becomes 20.0, and 7 stays
        // 7.0.
        this.blurRadius = Math.min(Math.max(blurRadius, 1), 20);
    }

    public void setFocusDepth(float depth) {
        // The null checks turn this into a no-op after release, which nulls every filter.
        if (bokehFilterB != null) {
            bokehFilterB.setFocusDepth(depth);
        }
        if (bokehFilterC != null) {
            bokehFilterC.setFocusDepth(depth);
        }
        if (bokehFilter != null) {
            bokehFilter.setFocusDepth(depth);
        }
        if (bokehFilterAlt != null) {
            bokehFilterAlt.setFocusDepth(depth);
        }
        if (weightedBokehFilterAlt != null) {
            weightedBokehFilterAlt.setFocusDepth(depth);
        }
        if (weightedBokehFilter != null) {
            weightedBokehFilter.setFocusDepth(depth);
        }
    }

    /**
     * Expects the input's width and height. Returns the texture id of blurPasses[2] at that full
     * size; the texture belongs to this processor and is overwritten by the next call, so copy it
     * if it must outlive one.
     */
    public int process(int textureId, int depthTextureId, int width, int height) {
        // The blur passes run at a reduced size whose longer side is maxSize.
        int maxSize = 500;
        int resizedWidth, resizedHeight;
        // Example: 1000x750 gives 500x375 (750*500/1000), and 600x1200 gives 250x500. A square
        // input falls to the else branch and becomes 500x500.
        if (width > height) {
            resizedHeight = (int) (height * (float) maxSize / width);
            resizedWidth = maxSize;
        } else {
            resizedWidth = (int) (width * (float) maxSize / height);
            resizedHeight = maxSize;
        }

        // The gamma-adjusted input is drawn into slot 4 at reduced size, so both branches can read
        // it while slots 0 to 3 are redrawn.
        RenderTarget gammaResult = blurPasses[4];
        gammaResult.setSize(resizedWidth, resizedHeight);

        glViewport(0, 0, resizedWidth, resizedHeight);
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClear(GL_COLOR_BUFFER_BIT);

        gammaFilter.draw(new int[]{textureId});
        gammaResult.unbind();

        int gammaTexture = gammaResult.getTextureId();

        RenderTarget mixTarget = blurPasses[2];
        RenderTarget firstPassTarget = blurPasses[3];
        // The first branch uses slots 0 and 1 as scratch and ends in slot 2, with offsets 2 and 3
        // as its weight.
        int pass1 = renderSecondPass(gammaTexture, depthTextureId, resizedWidth, resizedHeight,
                new float[]{offsets[2], offsets[3]}, mixTarget);


        // The second branch reuses slots 0 and 1, which works because the first branch's result
        // already sits in slot 2; it ends in slot 3.
        int pass2 = renderFirstPass(gammaTexture, depthTextureId, resizedWidth, resizedHeight,
                new float[]{offsets[6], offsets[7]}, firstPassTarget);


        RenderTarget r1 = blurPasses[0];
        r1.setSize(resizedWidth, resizedHeight);

        glViewport(0, 0, resizedWidth, resizedHeight);
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClear(GL_COLOR_BUFFER_BIT);

        // Both branch results are combined into slot 0; the scratch contents there are no longer
        // needed.
        dualTextureGammaFilter.draw(new int[]{pass1, pass2});
        r1.unbind();

        int mixedTexture = r1.getTextureId();

        // Slot 2 is resized to full size and redrawn only now, after its branch result was read by
        // the merge above. Moving this step earlier would feed the merge a different image.
        RenderTarget t2 = blurPasses[2];
        t2.setSize(width, height);
        glViewport(0, 0, width, height);
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClear(GL_COLOR_BUFFER_BIT);
        
        // Unit 0 gets the reduced-size merge, unit 1 the original full-size input, and unit 2 the
        // depth texture.
        tripleTextureFilter.draw(new int[]{mixedTexture, textureId, depthTextureId});
        t2.unbind();
        
        int result = t2.getTextureId();
        
        return result;
    }


    /**
     * Draws bokehFilterC into slot 0 and bokehFilterAlt into slot 1 from the same input and depth.
     * It then merges both with weightedBokehFilter into mixTarget and returns that target's
     * texture id.
     */
    private int renderFirstPass(int textureId, int depthTextureId, int width, int height, float[] weights, RenderTarget mixTarget) {
        RenderTarget t0 = blurPasses[0];
        t0.setSize(width, height);
        glViewport(0, 0, width, height);
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClear(GL_COLOR_BUFFER_BIT);

        bokehFilterC.setSize(width, height);
        bokehFilterC.setMaxRadius(blurRadius);
        bokehFilterC.draw(new int[]{textureId, depthTextureId});
        t0.unbind();

        t0 = blurPasses[0];
        int pass0 = t0.getTextureId();

        RenderTarget t1 = blurPasses[1];
        t1.setSize(width, height);
        glViewport(0, 0, width, height);
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClear(GL_COLOR_BUFFER_BIT);
        bokehFilterAlt.setSize(width, height);
        bokehFilterAlt.setMaxRadius(blurRadius);
        bokehFilterAlt.draw(new int[]{textureId, depthTextureId});
        t1.unbind();

        t1 = blurPasses[1];
        int pass1 = t1.getTextureId();

        // No new glViewport is needed: the one set for slot 1 already has this width and height.
        mixTarget.setSize(width, height);
        weightedBokehFilter.setSize(width, height);
        weightedBokehFilter.setWeights(weights);
        weightedBokehFilter.setMaxRadius(blurRadius);
        weightedBokehFilter.draw(new int[]{pass0, pass1, depthTextureId});
        mixTarget.unbind();

        return mixTarget.getTextureId();
    }

    /**
     * Same sequence as renderFirstPass, but with bokehFilterB, bokehFilter and
     * weightedBokehFilterAlt.
     */
    private int renderSecondPass(int textureId, int depthTextureId, int width, int height, float[] weights, RenderTarget mixTarget) {
        RenderTarget t0 = blurPasses[0];
        t0.setSize(width, height);
        glViewport(0, 0, width, height);
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClear(GL_COLOR_BUFFER_BIT);

        bokehFilterB.setSize(width, height);
        bokehFilterB.setMaxRadius(blurRadius);
        bokehFilterB.draw(new int[]{textureId, depthTextureId});
        t0.unbind();

        t0 = blurPasses[0];
        int pass0 = t0.getTextureId();

        RenderTarget t1 = blurPasses[1];
        t1.setSize(width, height);
        glViewport(0, 0, width, height);
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClear(GL_COLOR_BUFFER_BIT);
        bokehFilter.setSize(width, height);
        bokehFilter.setMaxRadius(blurRadius);
        bokehFilter.draw(new int[]{textureId, depthTextureId});
        t1.unbind();

        t1 = blurPasses[1];
        int pass1 = t1.getTextureId();

        mixTarget.setSize(width, height);
        weightedBokehFilterAlt.setSize(width, height);
        weightedBokehFilterAlt.setWeights(weights);
        weightedBokehFilterAlt.setMaxRadius(blurRadius);
        weightedBokehFilterAlt.draw(new int[]{pass0, pass1, depthTextureId});
        mixTarget.unbind();

        return mixTarget.getTextureId();
    }

    /**
     * Each resource is released once and its field nulled, so a second call is harmless. process
     * must not run afterwards, because the filters and blurPasses are gone.
     */
    public void release() {
        if (dualTextureGammaFilter != null) {
            dualTextureGammaFilter.release();
            dualTextureGammaFilter = null;
        }
        if (gammaFilter != null) {
            gammaFilter.release();
            gammaFilter = null;
        }
        if (bokehFilterB != null) {
            bokehFilterB.release();
            bokehFilterB = null;
        }
        if (bokehFilterC != null) {
            bokehFilterC.release();
            bokehFilterC = null;
        }
        if (bokehFilter != null) {
            bokehFilter.release();
            bokehFilter = null;
        }
        if (bokehFilterAlt != null) {
            bokehFilterAlt.release();
            bokehFilterAlt = null;
        }
        if (weightedBokehFilterAlt != null) {
            weightedBokehFilterAlt.release();
            weightedBokehFilterAlt = null;
        }
        if (weightedBokehFilter != null) {
            weightedBokehFilter.release();
            weightedBokehFilter = null;
        }
        if (tripleTextureFilter != null) {
            tripleTextureFilter.release();
            tripleTextureFilter = null;
        }
        if (blurPasses != null) {
            for (int i = 0; i < blurPasses.length; i++) {
                blurPasses[i].release();
            }
            blurPasses = null;
        }
    }
}

/*
 * Paints the text with a horizontal gradient whose end points depend on the view's width, so the
 * shader is rebuilt whenever the size changes. Only the XML-inflation constructor exists, so it is
 * meant to be declared in layouts.
 */
package com.prinolio.prinolio;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/** A TextView whose text is painted with the gold gradient (gold_gradient_start to gold_gradient_end). */
public class GradientTextView extends AppCompatTextView {

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient runs from x 0 to the current width w; CLAMP holds the end colors beyond
        // that range, and a later resize replaces the shader with one matching the new width.
        getPaint().setShader(new LinearGradient(0, 0, w, 0,
                ContextCompat.getColor(getContext(), R.color.gold_gradient_start),
                ContextCompat.getColor(getContext(), R.color.gold_gradient_end),
                Shader.TileMode.CLAMP));
    }
}

/*
 * Tints an ImageView by its drawable state: on each state change it looks up the matching color in
 * R.color.botao and multiplies it into the image.
 */
package br.talnovik.chicabana.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import br.talnovik.chicabana.R;

/**
 * An ImageView whose tint follows its state (R.color.botao): grey while disabled, darker while pressed.
 */
public class TintableImageView extends ImageView {

    private final ColorStateList tint;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tint = context.getResources().getColorStateList(R.color.botao);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Guards against calls that arrive before the constructor has assigned tint, such as state
        // refreshes during the superclass's construction.
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), 0), PorterDuff.Mode.MULTIPLY);
        }
    }
}

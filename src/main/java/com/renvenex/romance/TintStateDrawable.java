/*
 * Drawable that recolors one shared image according to view state. The same mutated drawable is
 * added for every state set. On each state change the color at the same index as the first
 * matching set is applied with MULTIPLY, and when nothing matches the filter is cleared. stateSets
 * and stateColors are parallel arrays, so earlier entries shadow later ones that match the same
 * states.
 */
package com.renvenex.romance;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

class TintStateDrawable extends StateListDrawable {
    private final int[][] stateSets;
    private final int[] stateColors;

    TintStateDrawable(Drawable drawable, int[][] stateSets, int[] stateColors) {
        // mutate keeps the color filter from changing other users of the same drawable resource.
        drawable.mutate();
        this.stateSets = stateSets;
        this.stateColors = stateColors;
        for (int[] states: stateSets)
            addState(states, drawable);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        if (stateSets != null) {
            for (int i = 0; i < stateSets.length; i++) {
                if (StateSet.stateSetMatches(stateSets[i], states)) {
                    super.setColorFilter(stateColors[i], PorterDuff.Mode.MULTIPLY);
                    return super.onStateChange(states);
                }
            }
            super.clearColorFilter();
        }
        return super.onStateChange(states);
    }
}

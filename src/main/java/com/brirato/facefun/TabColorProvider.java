/*
 * Gives every tab the same indicator colour from R.color.tabindicator, whatever its position.
 */
package com.brirato.facefun;

import com.brirato.vyslib.slidingtabs.TabColorizer;

final class TabColorProvider
        implements TabColorizer {
    final ActivityFXPicker picker;

    TabColorProvider(ActivityFXPicker picker) {
        super();
        this.picker = picker;
    }

    @Override
    public final int getIndicatorColor(int position) {
        return picker.getResources().getColor(R.color.tabindicator);
    }
}

/*
 * Relays each possible result point that ZXing reports while decoding to the viewfinder view given
 * at construction.
 */
package com.renvanex.firemarket.zxing;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ApViewfinderResultPointCallback implements ResultPointCallback {

    private final ApViewfinderView viewfinderView;

    public ApViewfinderResultPointCallback(ApViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        // No filtering happens here; every reported point is handed on.
        viewfinderView.addPossibleResultPoint(point);
    }

}

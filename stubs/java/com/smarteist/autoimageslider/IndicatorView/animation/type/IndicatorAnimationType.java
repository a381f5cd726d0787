// Stand-in for the auto-image-slider library's indicator animation types (not served here):
// accepted by SliderView, which draws a plain dot indicator whatever the type.
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType { NONE, WORM }

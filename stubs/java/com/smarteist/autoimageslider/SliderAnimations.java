// Stand-in for the auto-image-slider library's page transitions (not served here): SliderView
// maps DEPTHTRANSFORMATION to a depth page transformer and SIMPLETRANSFORMATION to a plain slide.
package com.smarteist.autoimageslider;

public enum SliderAnimations { SIMPLETRANSFORMATION, DEPTHTRANSFORMATION }

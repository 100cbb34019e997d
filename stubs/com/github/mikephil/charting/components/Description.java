// Replacement for MPAndroidChart (stubs/, library not served): the chart's description label.
// The app only removes it (setDescription(null)), so it holds nothing and LineChart draws none.
package com.github.mikephil.charting.components;

public class Description {
}

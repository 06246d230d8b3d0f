// Stand-in for the old Chartboost Android SDK's callback type (com.chartboost.sdk.ChartboostDelegate):
// the stand-in Chartboost shows no ad, so it calls nothing here.
package com.chartboost.sdk;

public interface ChartboostDelegate {
}

package com.varbto.utils.performance;

/**
 * Stand-in for the maker's separate ANR/performance library (not served by any registry):
 * only the monitoring callback that the SDK implements.
 */
public class DevicePerformanceGrader {

    public interface PerformanceMonitorCallback {
        void onGpuUpdate(float gpu);

        void onCpuUpdate(float usage, float temp);

        void onMemoryUpdate(float mem);

        void onThermalUpdate(int status);
    }
}

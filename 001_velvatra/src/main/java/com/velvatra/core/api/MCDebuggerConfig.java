package com.velvatra.core.api;

/**
 * A class containing various debugger settings.
 */

public class MCDebuggerConfig {

    /**
     * Left null when the builder never set an id.
     */
    public String umpTestDeviceId;

    public String getUMPTestDeviceId() {
        return umpTestDeviceId;
    }


    /**
     * Builder class that should be used to build {@link MCDebuggerConfig}.
     */
    public static class Builder {

        /**
         * Builder fields are public and can be set directly as well as through the setter.
         */
        public String umpTestDeviceId;

        /**
         * Set the test device ID for the UMP debugger.
         *
         * @param umpTestDeviceId the test device ID.
         * @return the same instance.
         */
        public Builder setUMPTestDeviceId(String umpTestDeviceId) {
            this.umpTestDeviceId = umpTestDeviceId;
            return this;
        }

        /**
         * Builds the debugger configuration based on this builder parameters.
         *
         * @return a newly created debugger configuration object.
         */
        public MCDebuggerConfig build() {
            // Each call makes a new config and copies the current value, so later builder changes
            // do not reach configs already built.
            MCDebuggerConfig config = new MCDebuggerConfig();
            config.umpTestDeviceId = umpTestDeviceId;
            return config;
        }
    }
}

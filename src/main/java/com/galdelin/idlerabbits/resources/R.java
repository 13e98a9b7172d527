package com.galdelin.idlerabbits.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon_0 = 0x7f0600a6;
        public static final int icon_1 = 0x7f0600a7;

        private drawable() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f0f0001;

        private xml() {
        }
    }
}

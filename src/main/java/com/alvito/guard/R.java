package com.alvito.guard;

/** Resource ids used by this package. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int mk_stat_task = 2131165303;
        public static int mk_stat_location = 2131165302;

        private drawable() {}
    }
}

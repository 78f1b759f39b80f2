package net.fenmeno.haul;

/**
 * Stand-in for the generated R class.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_bg = 0x7f050017;
        public static int ic_fg = 0x7f05001e;
        public static int ic_bell = 0x7f050015;
        public static int ic_bell_outline = 0x7f050016;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
    }

    public static final class style {
        private style() {
        }

        public static int Haul = 0x7f0b0000;
    }
}

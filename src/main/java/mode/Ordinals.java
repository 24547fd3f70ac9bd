package mode;

public final class Ordinals {
    private Ordinals() {
    }

    /**
     * Result codes are ordinals: a negative one is refused.
     */
    public static void check(int ordinal) {
        if (ordinal < 0) {
            throw new IllegalArgumentException("Invalid ordinal: " + ordinal);
        }
    }
}

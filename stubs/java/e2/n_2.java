// Stand-in for the Google Play services Preconditions (minified e2.n_2): i is checkNotNull.
package e2;

public final class n_2 {
    private n_2() {
    }

    public static <T> T i(T reference, Object errorMessage) {
        if (reference == null) throw new NullPointerException(String.valueOf(errorMessage));
        return reference;
    }
}

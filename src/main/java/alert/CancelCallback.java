package alert;

/** An action run once the user confirms. */
public interface CancelCallback {
    void run();
}

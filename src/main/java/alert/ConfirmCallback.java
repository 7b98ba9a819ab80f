package alert;

/** An action run once the user confirms. */
public interface ConfirmCallback {
    void run();
}

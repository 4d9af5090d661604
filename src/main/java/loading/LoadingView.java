/*
 * Unlike LoadingHelper, showing takes the message to display.
 */
package loading;

/**
 * A page that can show a loading state with a message while work runs.
 */
public interface LoadingView {

    void showLoading(String message);

    void hideLoading();
}

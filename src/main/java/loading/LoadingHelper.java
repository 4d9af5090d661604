/*
 * A show and hide pair that carries no message, unlike LoadingView.
 */
package loading;

/**
 * Shows and hides a loading indicator around a request (see callback.ResponseCallback).
 */
public interface LoadingHelper {

    void showLoadingView();

    void hideLoadingView();
}

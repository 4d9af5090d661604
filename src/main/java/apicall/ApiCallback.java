/*
 * Turns a z-API answer into onResult or onFailure for an owner held only weakly, so a pending call
 * does not keep it alive. Both the response and the failure paths first check that the owner still
 * exists, and report nothing once it has been collected.
 */
package apicall;

import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.zapi.ZCallback;

import java.lang.ref.WeakReference;

/**
 * Result of a z-API call for an owner (a view model): onResult with the data when the answer's code
 * is 0, otherwise onFailure. Nothing is reported once the owner is gone.
 */
public abstract class ApiCallback<T> implements ZCallback<T> {

    private final WeakReference<Object> owner;

    public ApiCallback(Object owner) {
        this.owner = new WeakReference<>(owner);
    }

    public abstract void onResult(T data);

    public void onFailure(ApiError<T> error) {
    }

    @Override
    public void onCallStart() {
    }

    @Override
    public void onCallResponse(Response<T> response) {
        if (owner.get() == null) {
            return;
        }
        // Code 0 is success; any other code becomes an ApiError carrying the server's code and
        // message.
        if (response.getCode() == 0) {
            onResult(response.getData());
        } else {
            onFailure(new ApiError<>(response.getCode(), response.getMessage()));
        }
    }

    @Override
    public void onCallFailure(Throwable t) {
        if (owner.get() == null) {
            return;
        }
        // No answer arrived, so the code is -1 and the message comes from the cause.
        onFailure(new ApiError<>(-1, t.getMessage()));
    }
}

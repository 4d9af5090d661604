/*
 * Immutable event with a type and one payload slot per kind. Status events leave data null, data
 * events leave status 0, and action events carry only their arguments. args is never null, because
 * every constructor substitutes an empty array.
 */
package com.calneno.common.framework.livevw;

/**
 * What an {@link ActionLiveData} delivers: a status ({@link #TYPE_STATUS}, with {@link #status}),
 * data ({@link #TYPE_DATA}, with {@link #data}) or an action of the sender's own type with
 * arguments.
 */
public class ActionEvent<T> {

    public static final int TYPE_STATUS = 1;
    public static final int TYPE_DATA = 2;

    public final int type;
    public final int status;
    public final T data;
    public final Object[] args;

    /** A status event. */
    public ActionEvent(int status) {
        this(TYPE_STATUS, status, null, new Object[0]);
    }

    /** A data event. */
    public ActionEvent(T data) {
        this(TYPE_DATA, 0, data, new Object[0]);
    }

    /** An action of the given type with its arguments. */
    public ActionEvent(int type, Object[] args) {
        // Types other than TYPE_STATUS and TYPE_DATA are chosen by the sender; nothing here checks
        // for a clash with them.
        this(type, 0, null, args == null ? new Object[0] : args);
    }

    private ActionEvent(int type, int status, T data, Object[] args) {
        this.type = type;
        this.status = status;
        this.data = data;
        this.args = args;
    }
}

// Stand-in for the HMS task API (com.huawei.hmf.tasks, not served): a task that is already
// finished when the stand-in services hand it out, so each listener runs as soon as it is added.
package com.huawei.hmf.tasks;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    /** A finished task: successful when exception is null. */
    public Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            listener.onSuccess(mResult);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!isSuccessful()) {
            listener.onFailure(mException);
        }
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}

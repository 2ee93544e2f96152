// Stand-in for the HMS task API (com.huawei.hmf.tasks, not served): success listener.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

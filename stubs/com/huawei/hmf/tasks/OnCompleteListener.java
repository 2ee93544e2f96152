// Stand-in for the HMS task API (com.huawei.hmf.tasks, not served): completion listener.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

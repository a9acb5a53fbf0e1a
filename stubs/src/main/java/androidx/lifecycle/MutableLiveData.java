// Stand-in for AndroidX lifecycle's MutableLiveData (an AAR this build cannot reach): a holder that
// keeps its value; postValue sets it on the main looper, as LiveData does.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

public class MutableLiveData<T> {
    private volatile T value;

    public MutableLiveData() {}

    public MutableLiveData(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void postValue(T value) {
        new Handler(Looper.getMainLooper()).post(() -> this.value = value);
    }
}

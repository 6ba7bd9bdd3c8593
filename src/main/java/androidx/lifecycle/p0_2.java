package androidx.lifecycle;

import viewmodel.MutableExtras;

public interface p0_2 {
    ViewModel a(Class cls);

    ViewModel b(Class cls, MutableExtras extras);
}

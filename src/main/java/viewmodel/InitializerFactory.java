package viewmodel;

import androidx.lifecycle.n0_2;
import androidx.lifecycle.p0_2;

public final class InitializerFactory implements p0_2 {
    private final ViewModelInitializer[] initializers;

    /**
     * Constructs a factory that uses viewModelInitializers to construct ViewModels.
     *
     * @param initializers the ViewModel initializers instances associated with this factory
     */
    public InitializerFactory(ViewModelInitializer... initializers) {
        this.initializers = initializers;
    }

    @Override
    public final n0_2 a(Class cls) {
        throw new UnsupportedOperationException(
                "Factory.create(String) is unsupported.  This Factory requires "
                        + "`CreationExtras` to be passed into `create` method."
        );
    }

    @Override
    public final n0_2 b(Class cls, MutableExtras extras) {
        ViewModelInitializer[] items = initializers;
        n0_2 result = null;
        // every matching initializer is run; the last match decides the result
        for(ViewModelInitializer init : items) {
             if(d0.d_2.a(init.getViewModelClass(), cls)) {
                 Object obj = init.getInitializer().c(extras);
                 if(obj instanceof n0_2) {
                     result = (n0_2) obj;
                 }
                 else {
                     result = null;
                 }
             }
        }
        // Both no match and a non-n0_2 last result end here with the same exception.
        if(result == null) {
            throw new IllegalArgumentException("No initializer set for given class " + cls.getName());
        }
        return result;
    }

}

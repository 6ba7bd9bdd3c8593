package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class InitializerFactory implements ViewModelProvider.Factory {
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
    public final <T extends ViewModel> T create(Class<T> cls) {
        throw new UnsupportedOperationException(
                "Factory.create(String) is unsupported.  This Factory requires "
                        + "`CreationExtras` to be passed into `create` method."
        );
    }

    public final ViewModel create(Class cls, MutableExtras extras) {
        ViewModelInitializer[] items = initializers;
        ViewModel result = null;
        // every matching initializer is run; the last match decides the result
        for(ViewModelInitializer init : items) {
             if(kotlin.jvm.internal.Intrinsics.areEqual(init.getViewModelClass(), cls)) {
                 Object obj = init.getInitializer().invoke(extras);
                 if(obj instanceof ViewModel) {
                     result = (ViewModel) obj;
                 }
                 else {
                     result = null;
                 }
             }
        }
        // Both no match and a non-ViewModel last result end here with the same exception.
        if(result == null) {
            throw new IllegalArgumentException("No initializer set for given class " + cls.getName());
        }
        return result;
    }

}

package viewmodel;

import kotlin.jvm.functions.Function1;

/**
 * Pairs a view model class with the function that builds it; InitializerFactory matches on the
 * class and invokes it with the extras.
 */
public final class ViewModelInitializer {

    private final Class viewModelClass;
    private final Function1 initializer;

    /**
     * Creates initializer
     *
     * @param viewModelClass of the ViewModel, which will be created while executing the initializer
     * @param initializer - lambda, which generate instance of the ViewModel with specified class [viewModelClass]
     */
    public ViewModelInitializer(Class viewModelClass, Function1 initializer) {
        this.viewModelClass = viewModelClass;
        this.initializer = initializer;
    }

    public final Class getViewModelClass() {
        return viewModelClass;
    }

    public final Function1 getInitializer() {
        return initializer;
    }
}

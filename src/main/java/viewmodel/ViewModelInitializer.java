package viewmodel;

import c0.l_2;

/**
 * Pairs a view model class with the l_2 that builds it; InitializerFactory matches on the class
 * and calls c with the extras.
 */
public final class ViewModelInitializer {

    private final Class viewModelClass;
    private final l_2 initializer;

    /**
     * Creates initializer
     *
     * @param viewModelClass of the ViewModel, which will be created while executing the initializer
     * @param initializer - lambda, which generate instance of the ViewModel with specified class [viewModelClass]
     */
    public ViewModelInitializer(Class viewModelClass, l_2 initializer) {
        this.viewModelClass = viewModelClass;
        this.initializer = initializer;
    }

    public final Class getViewModelClass() {
        return viewModelClass;
    }

    public final l_2 getInitializer() {
        return initializer;
    }
}

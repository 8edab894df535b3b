/*
 * Builds a Guice injector from an optimization module plus a model module whose bindings a
 * caller-supplied module may replace, then keeps the OptimizationSingletons it yields. Subclasses
 * pass the overriding module and settings through the protected constructor, and both getters read
 * from that one cached instance.
 */
package it.unibz.inf.ontop.injection.impl;

import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.injection.OntopOptimizationSettings;
import it.unibz.inf.ontop.injection.OptimizationSingletons;

public class AbstractPGFactorySpecializer{

    private final OptimizationSingletons generatedOptimizationSingletons;

    /**
     * The injector is built once here; both getters read from the single OptimizationSingletons
     * instance it produces.
     */
    protected AbstractPGFactorySpecializer(Module overridingModule, OntopOptimizationSettings settings) {
        generatedOptimizationSingletons = generateCoreSingletons(overridingModule, settings);
    }

    private static OptimizationSingletons generateCoreSingletons(Module overridingModule,
                                                                      OntopOptimizationSettings settings) {
        // Bindings in overridingModule replace the matching ones of OntopModelModule only.
        // OntopOptimizationModule is installed beside them and is not overridden.
        Module overridingMiscModules = Modules.override(new OntopModelModule(settings))
                .with(overridingModule);

        // The optimization configuration receives the same settings object as the model module,
        // with freshly built default option objects.
        Injector injector = Guice.createInjector(ImmutableList.of(
                new OntopOptimizationModule(new OntopOptimizationConfigurationImpl(settings, new OntopOptimizationConfigurationImpl.OntopOptimizationOptions(new OntopModelConfigurationImpl.OntopModelConfigurationOptions()))),
                overridingMiscModules
        ));
        // Resolved after both modules are installed, so any dependency the overriding module
        // rebinds is taken from it.
        return injector.getInstance(OptimizationSingletons.class);
    }

    public CoreSingletons getGeneratedCoreSingletons(){
        // Delegates instead of caching a second field, so the core singletons returned always
        // belong to the stored optimization singletons.
        return generatedOptimizationSingletons.getCoreSingletons();
    }

    public OptimizationSingletons getGeneratedOptimizationSingletons(){
        return generatedOptimizationSingletons;
    }
}

/*
 * Guice singleton that passes a new PostgresDBFactoryModule and the injected optimization settings
 * to AbstractPGFactorySpecializer; PostgresFactoryModule reads its generated core singletons.
 */
package ai.ontopic.bi.reformulation.module;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import it.unibz.inf.ontop.injection.OntopOptimizationSettings;
import it.unibz.inf.ontop.injection.impl.AbstractPGFactorySpecializer;

@Singleton
public class PostgresFactorySpecializer extends AbstractPGFactorySpecializer {

    @Inject
    protected PostgresFactorySpecializer(OntopOptimizationSettings settings) {
        super(new PostgresDBFactoryModule(), settings);
    }
}

/*
 * Presents the default SQL tree-to-native-node generator behind the generic generator interface.
 * The IQ tree and the database parameters are forwarded unchanged.
 */
package ai.ontopic.bi.reformulation.impl;

import com.google.inject.Inject;

import it.unibz.inf.ontop.dbschema.DBParameters;
import it.unibz.inf.ontop.generation.DefaultSQLIQTree2NativeNodeGenerator;
import it.unibz.inf.ontop.iq.IQTree;
import it.unibz.inf.ontop.iq.node.NativeNode;
import it.unibz.inf.ontop.iq.transform.IQTree2NativeNodeGenerator;

public class WrappingSQLIQTree2NativeNodeGenerator implements IQTree2NativeNodeGenerator {

    /**
     * Declared as the generic interface type but always filled with the injected default SQL
     * generator.
     */
    private final IQTree2NativeNodeGenerator defaultSQLIQTree2NativeNodeGenerator;

    @Inject
    protected WrappingSQLIQTree2NativeNodeGenerator(DefaultSQLIQTree2NativeNodeGenerator defaultSQLIQTree2NativeNodeGenerator) {
        this.defaultSQLIQTree2NativeNodeGenerator = defaultSQLIQTree2NativeNodeGenerator;
    }

    @Override
    public NativeNode generate(IQTree iqTree, DBParameters params, boolean tolerateUnknownTypes) {
        // The caller's tolerateUnknownTypes is ignored and the default generator always receives true.
        return this.defaultSQLIQTree2NativeNodeGenerator.generate(iqTree, params, true);
    }
}

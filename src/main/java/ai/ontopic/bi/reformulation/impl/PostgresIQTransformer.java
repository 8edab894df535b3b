package ai.ontopic.bi.reformulation.impl;

/**
 * IQ transformer for a PostgreSQL source.
 */
public class PostgresIQTransformer extends IQTransformerImpl {
}

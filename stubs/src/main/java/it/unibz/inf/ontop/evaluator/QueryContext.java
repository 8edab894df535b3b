package it.unibz.inf.ontop.evaluator;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.inject.ImplementedBy;

import java.util.Locale;

/**
 * Stand-in: Ontop 5.1.2, the version the build uses, has no query context (it came with 5.2).
 * This one only carries the HTTP headers of the request a query came with, keys in lower case.
 */
public interface QueryContext {

    ImmutableMap<String, String> getHttpHeaders();

    @ImplementedBy(DefaultFactory.class)
    interface Factory {
        QueryContext create(ImmutableMultimap<String, String> httpHeaders);
    }

    class DefaultFactory implements Factory {
        /** Header names are case-insensitive: keys are lower-cased and the last value of a name is kept. */
        @Override
        public QueryContext create(ImmutableMultimap<String, String> httpHeaders) {
            var headers = new java.util.LinkedHashMap<String, String>();
            httpHeaders.forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v));
            ImmutableMap<String, String> normalized = ImmutableMap.copyOf(headers);
            return () -> normalized;
        }
    }
}

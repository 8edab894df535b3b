/*
 * Holds a two-level and a one-level string-to-string map behind a private constructor.
 */
package ai.ontopic.bi.reformulation.config;

import java.util.Map;

final class ShortNames {
    public Map<String, Map<String, String>> tableShortNames;
    public Map<String, String> columnShortNames;

    private ShortNames() {

    }
}

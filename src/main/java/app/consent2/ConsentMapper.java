/*
 * Contract for turning a raw string-keyed map into a ConsentState.
 */
package app.consent2;

import java.util.Map;

import app.state.ConsentState;

public interface ConsentMapper {
    ConsentState map(Map<String, Object> raw);
}

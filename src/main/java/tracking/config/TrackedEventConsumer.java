/*
 * Raw Consumer that casts each accepted object to InspectableEvent and passes it, with the stored
 * FocalMeterConfiguration, to that class's static a. Any other object type fails the cast with
 * ClassCastException.
 */
package tracking.config;

import com.snowplowanalytics.snowplow.configuration.FocalMeterConfiguration;
import com.snowplowanalytics.snowplow.tracker.InspectableEvent;

import java.util.function.Consumer;

public final class TrackedEventConsumer implements Consumer {
  public final FocalMeterConfiguration configuration;

  public TrackedEventConsumer(FocalMeterConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public final void accept(Object inspectableEvent) {
    FocalMeterConfiguration.a(configuration, (InspectableEvent) inspectableEvent);
  }
}

// Stand-in for Snowplow's self-describing JSON entity (Snowplow is not served).
package com.snowplowanalytics.snowplow.payload

class SelfDescribingJson(val schema: String, val data: Any?)

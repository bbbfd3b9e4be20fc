/*
 * Contract for one request call that can run synchronously, run through a Callback, or be
 * cancelled.
 */
package http;

public interface Call extends Cloneable {
     Request getRequest();

     Response execute();

     void enqueue(Callback responseCallback);

     void cancel();

     /**
      * Builds a new Call for the given Request.
      */
     interface CallFactory {
         Call newCall(Request request);
     }
}

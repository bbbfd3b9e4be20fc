/*
 * Intercepts a request and produces a Response through the given Chain.
 */
package http;

public interface Interceptor {
     Response intercept(Chain chain);

     interface Chain {
         Request getRequest();

         /**
          * Hands the request, possibly changed, on down the chain and returns its response.
          */
         Response proceed(Request request);

         Call call();
     }
}

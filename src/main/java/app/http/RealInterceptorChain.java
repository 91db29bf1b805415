/*
 * Walks an interceptor array by index, giving each step a chain set at its own slot, so proceed
 * reaches the next one.
 */
package app.http;

import java.io.IOException;

public class RealInterceptorChain implements Interceptor.Chain {

    private int index;
    private Interceptor[] interceptors;
    private Request request;

    public RealInterceptorChain(int index, Interceptor[] interceptors, Request request) {
        this.index = index;
        this.interceptors = interceptors;
        this.request = request;
    }

    @Override
    public Request request() {
        return request;
    }

    // Hands the request to the next interceptor in the chain.
    @Override
    public Response proceed(Request request) throws IOException {
        // Calling proceed from the last slot has no next step and throws. The request passed in,
        // not the stored one, goes onward, so rewrites carry forward.
        if (index + 1 < interceptors.length) {
            Interceptor.Chain chain = new RealInterceptorChain(index + 1, interceptors, request);
            return interceptors[index + 1].intercept(chain);
        } else {
            throw new RuntimeException("error interceptors length");
        }
    }
}

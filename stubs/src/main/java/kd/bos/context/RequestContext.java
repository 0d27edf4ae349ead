// Stand-in for the platform's RequestContext: one context for the process, with its own trace id.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getTraceId() {
        return traceId;
    }
}
